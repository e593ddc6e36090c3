// Stand-in for the platform's bill statuses.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
