/*
 * Hands the values delivered by an OismResult callback from the binder thread to a thread waiting
 * in Result. OismResult stores the eight values and wakes the waiters. Result blocks until a
 * delivery arrives, consumes it and returns the values as a JSON array. Both methods lock this
 * object, so a reader never sees half of a delivery.
 */
package ru.dortatro.msposWebServer;

import com.multisoft.drivers.fiscalcore.IOismResultCallback;

import org.json.JSONArray;

public class OismResultCallback extends IOismResultCallback.Stub {

    private int OcheckResult = 0;
    private int OprocessingResultCodes = 0;
    private String OrequestDateTime = "";
    private String OprocessingMode = "";
    private String OcodeType = "";
    private String OoismResponse = "";
    private String OcommodityId = "";
    private String OqueryResult = "";
    /**
     * Set by the callback and cleared by Result, so each delivery satisfies one Result call and a
     * later call waits for the next delivery.
     */
    private boolean received = false;

    public OismResultCallback() {
    }

    @Override
    public synchronized void OismResult(int checkResult, int processingResultCodes, String requestDateTime,
                           String processingMode, String codeType, String oismResponse, String commodityId, String queryResult) {

        this.OcheckResult = checkResult;
        this.OprocessingResultCodes = processingResultCodes;
        this.OrequestDateTime = requestDateTime;
        this.OprocessingMode = processingMode;
        this.OcodeType = codeType;
        this.OoismResponse = oismResponse;
        this.OcommodityId = commodityId;
        this.OqueryResult = queryResult;
        this.received = true;
        // Wakes every thread blocked in Result. Only the first to take the lock sees received as
        // true; the others loop and wait again.
        notifyAll();
    }

    //Ждет, пока ядро не передаст результат проверки
    public synchronized JSONArray Result() throws InterruptedException {
        // The loop covers spurious wakeups and the case where another waiter has already consumed
        // the result. An interrupt throws out of here and leaves received unchanged.
        while (!this.received) {
            wait();
        }
        this.received = false;

        // Indices 0 to 7 hold checkResult, processingResultCodes, requestDateTime, processingMode,
        // codeType, oismResponse, commodityId and queryResult.
        JSONArray arrayResult = new JSONArray();
        arrayResult.put(this.OcheckResult);
        arrayResult.put(this.OprocessingResultCodes);
        arrayResult.put(this.OrequestDateTime);
        arrayResult.put(this.OprocessingMode);
        arrayResult.put(this.OcodeType);
        arrayResult.put(this.OoismResponse);
        arrayResult.put(this.OcommodityId);
        arrayResult.put(this.OqueryResult);
        return arrayResult;
    }
}
