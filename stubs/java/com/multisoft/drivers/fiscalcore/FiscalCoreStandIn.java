package com.multisoft.drivers.fiscalcore;

import android.os.Binder;
import android.os.IBinder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A plain stand-in for the cash register's fiscal core (a device and its vendor's app, which are not rebuilt
 * here), for the app to bind to when it runs under Robolectric. It is ready at once; each SetX keeps its value
 * for the matching GetX; OpenDay and CloseDay keep the shift state that GetDayState reads, and refuse through
 * the exception callback to open an open shift or close a closed one; SendMarkupCodeFnCheck answers the code's
 * own bytes and GetMarkupCodeOismResult the values of the last SendMarkupCodeOismCheck. Everything else answers
 * the plain value of its type.
 */
public final class FiscalCoreStandIn implements InvocationHandler {
    private final Binder binder = new Binder();
    private final Map<String, Object> settings = new HashMap<>();
    private boolean dayOpen;
    private Object[] oismCheck = {0, 0, "", "", "", ""};

    /** The binder that the fiscal core's service hands to the app that binds to it. */
    public static IBinder binder() {
        FiscalCoreStandIn core = new FiscalCoreStandIn();
        Object proxy = Proxy.newProxyInstance(IFiscalCore.class.getClassLoader(), new Class<?>[] {IFiscalCore.class}, core);
        core.binder.attachInterface((IFiscalCore) proxy, IFiscalCore.class.getName());
        return core.binder;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        String name = method.getName();
        switch (name) {
            case "asBinder":
                return binder;
            case "IsReady":
                return true;
            case "OpenDay":
                return shift(true, (IExceptionCallback) args[1]);
            case "CloseDay":
            case "CloseDayWithDateTime":
                return shift(false, (IExceptionCallback) args[args.length - 1]);
            case "GetDayState":
                return dayOpen ? 1 : 0;
            case "SendMarkupCodeFnCheck":
                return ((String) args[0]).getBytes(StandardCharsets.UTF_8);
            case "SendMarkupCodeOismCheck":
                oismCheck = args;
                return null;
            case "GetMarkupCodeOismResult":
                ((IOismResultCallback) args[1]).OismResult((int) oismCheck[0], (int) oismCheck[1], (String) oismCheck[2],
                        (String) oismCheck[3], (String) oismCheck[4], (String) oismCheck[5], "", "");
                return null;
        }
        String key = name.substring(3).toLowerCase();
        if (name.startsWith("Set")) {
            settings.put(key, args[0]);
            return null;
        }
        if (name.startsWith("Get") && settings.containsKey(key)) {
            return settings.get(key);
        }
        return plainValue(method.getReturnType());
    }

    private Object shift(boolean open, IExceptionCallback callback) throws Exception {
        if (dayOpen == open) {
            callback.HandleException(open ? 1 : 2, open ? "Смена уже открыта" : "Смена не открыта", 0, "");
        } else {
            dayOpen = open;
        }
        return null;
    }

    private static Object plainValue(Class<?> type) {
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == boolean.class) return false;
        if (type == String.class) return "";
        if (type == byte[].class) return new byte[0];
        return null;
    }
}
