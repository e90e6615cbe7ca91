/*
 * Installs a process-wide uncaught exception handler that, before handing each crash to the
 * handler it replaced, asks an optional callback for extra parameters and sends a memory-log
 * report for the throwable. replaceExceptionHandler installs it only when the stored mode is
 * active and the current default handler is not already this type, so repeated calls do not stack
 * wrappers around each other.
 */
package co.touchlab.ir.process;

import android.content.Context;

import co.touchlab.ir.IssueParam;
import co.touchlab.ir.IssueReporter;
import co.touchlab.ir.util.ExceptionCallBack;
import co.touchlab.ir.util.InternalLog;
import co.touchlab.ir.util.Prefs;

import java.util.List;

public class AppMonitorDefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Context context;
    private Thread.UncaughtExceptionHandler defExHandler;
    private ExceptionCallBack callBack;

    public AppMonitorDefaultExceptionHandler(Context context, Thread.UncaughtExceptionHandler defExHandler, ExceptionCallBack callBack) {
        this.context = context;
        this.defExHandler = defExHandler;
        this.callBack = callBack;
    }

    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            List<IssueParam> params = null;
            if(null != callBack)
                params = callBack.exceptionTrigger(context);
            IssueReporter.sendMemLoggerReport(context, throwable.getClass().getName(), throwable, params);
        }catch(Exception e){
            InternalLog.logExecption(e);
        }finally {
            // Runs in finally so the replaced handler still receives the crash when reading the
            // callback or sending the report throws.
            defExHandler.uncaughtException(thread, throwable);
        }
    }


    public static void replaceExceptionHandler(Context context, ExceptionCallBack callBack){

        if(Prefs.isModeActive(context)) {
            Thread.UncaughtExceptionHandler defExHandler = Thread.getDefaultUncaughtExceptionHandler();

            if (!(defExHandler instanceof AppMonitorDefaultExceptionHandler)) {
                Thread.setDefaultUncaughtExceptionHandler(new AppMonitorDefaultExceptionHandler(context, defExHandler, callBack));
            }
        }
    }
}
