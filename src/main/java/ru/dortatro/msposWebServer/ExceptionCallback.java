/*
 * Keeps the last exception reported through the driver's binder callback, and Complete turns it
 * into a thrown Exception.
 */
package ru.dortatro.msposWebServer;

import com.multisoft.drivers.fiscalcore.IExceptionCallback;

public class ExceptionCallback extends IExceptionCallback.Stub {
    private String msg;
    /**
     * Marks that no error has arrived, so an exceptionCode of 0xFF cannot be told apart from no
     * error.
     */
    private final int Uninitialized = 0xFF;
    private int err = Uninitialized;
    public ExceptionCallback(){
    }
    @Override
    public void HandleException(int exceptionCode, String msg, int numFN, String registrationCode) {
        this.msg = msg;
        this.err = exceptionCode;
    }

    public void Complete() throws Exception {
        if(this.err!= Uninitialized){
            Exception e = new Exception(this.msg);
            // Cleared before throwing, so each reported error is thrown only once.
            this.err = Uninitialized;
            throw e;
        }
    }
}
