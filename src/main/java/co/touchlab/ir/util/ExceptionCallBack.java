/*
 * Declares a callback that, given a Context, returns a list of IssueParam values.
 */
package co.touchlab.ir.util;

import android.content.Context;

import co.touchlab.ir.IssueParam;

import java.util.List;

public interface ExceptionCallBack
{
    public List<IssueParam> exceptionTrigger(Context context);
}
