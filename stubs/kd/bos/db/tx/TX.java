// Stand-in for the host's transactions: the stand-in's store has none, so a transaction runs inline.
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle required(String name) {
        return new TXHandle();
    }
}
