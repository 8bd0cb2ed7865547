// Stand-in for the host's column types of an in-memory data set.
package kd.bos.algo;

public enum DataType {
    LongType, StringType
}
