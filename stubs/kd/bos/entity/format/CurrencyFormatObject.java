// Stand-in for the platform's currency format of a user.
package kd.bos.entity.format;

import java.io.Serializable;

public class CurrencyFormatObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int minimumFractionDigits;

    public CurrencyFormatObject(int minimumFractionDigits) {
        this.minimumFractionDigits = minimumFractionDigits;
    }

    public int getMinimumFractionDigits() {
        return minimumFractionDigits;
    }
}
