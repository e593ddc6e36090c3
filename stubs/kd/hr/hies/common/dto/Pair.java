// Stand-in for the HR library's mutable pair.
package kd.hr.hies.common.dto;

import java.io.Serializable;

public class Pair<A, B> implements Serializable {
    private static final long serialVersionUID = 1L;
    private A first;
    private B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public void setSecond(B second) {
        this.second = second;
    }
}
