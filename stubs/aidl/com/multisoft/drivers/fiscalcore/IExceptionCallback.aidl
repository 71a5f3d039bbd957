// Replacement for the fiscal core's AIDL callback, which its vendor ships with the device and no registry
// serves: the core reports a command's error through it.
package com.multisoft.drivers.fiscalcore;

interface IExceptionCallback {
    void HandleException(int exceptionCode, String msg, int numFN, String registrationCode);
}
