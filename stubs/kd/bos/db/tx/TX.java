// Stand-in for the host's transactions: a transaction runs inline; its handle undoes its writes when rolled back.
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle required(String name) {
        return new TXHandle();
    }
}
