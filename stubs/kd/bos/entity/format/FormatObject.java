// Stand-in for the platform's user format settings.
package kd.bos.entity.format;

import java.io.Serializable;

public class FormatObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final CurrencyFormatObject currencyFormat;

    public FormatObject(CurrencyFormatObject currencyFormat) {
        this.currencyFormat = currencyFormat;
    }

    public CurrencyFormatObject getCurrencyFormat() {
        return currencyFormat;
    }
}
