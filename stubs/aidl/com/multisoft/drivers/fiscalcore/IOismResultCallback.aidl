// Replacement for the fiscal core's AIDL callback, which its vendor ships with the device and no registry
// serves: the core hands the result of a marking code's OISM check through it.
package com.multisoft.drivers.fiscalcore;

interface IOismResultCallback {
    void OismResult(int checkResult, int processingResultCodes, String requestDateTime, String processingMode,
                    String codeType, String oismResponse, String commodityId, String queryResult);
}
