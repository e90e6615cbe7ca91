/*
 * Checks how MemLog renders entries, trims them and stops. An entry renders as %%digits%%, a
 * one-letter kind, "/", a date and time, a space, "tag: message" and a newline; an error adds its
 * stack trace after the message. MemLog lives in a static instance, so setUp replaces it before
 * each test.
 */
package co.touchlab.ir;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MemLogTest
{
    private static final String TIME = "%%\\d+%%";
    private static final String DATE = "/\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d ";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception
    {
        TestSupport.freshLibrary(app);
    }

    private static String log()
    {
        return MemLog.getInstance().toString();
    }

    private static int count(String text, String part)
    {
        // The -1 limit keeps trailing empty pieces, so occurrences are pieces minus one: "a: b: "
        // split on ": " gives "a", "b", "", which counts 2.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void rendersEachEntryAndCutsLongMessages()
    {
        MemLog.i("Tag", "hello");
        MemLog.e("Tag", "failed", new IllegalStateException("boom"));
        MemLog.w("Tag", "x".repeat(3000));

        String log = log();
        // (?s) lets .* cross the stack trace's lines, and the 3000-character message comes back
        // cut to 2048 characters.
        assertTrue(log, log.matches("(?s)" + TIME + "i" + DATE + "Tag: hello\n"
                + TIME + "e" + DATE + "Tag: failed\njava.lang.IllegalStateException: boom\n.*"
                + TIME + "w" + DATE + "Tag: x{2048}\n"));
    }

    @Test
    public void keepsTheNewestEntriesWithinItsCountAndBytes()
    {
        // <= logs DEFAULT_BUFFER_SIZE + 1 entries, one more than the count kept, so entry 0, the
        // oldest, is dropped.
        for (int i = 0; i <= MemLog.DEFAULT_BUFFER_SIZE; i++)
            MemLog.d("Count", "entry " + i);
        String log = log();
        assertEquals(MemLog.DEFAULT_BUFFER_SIZE, count(log, "Count: "));
        assertFalse(log.contains("entry 0\n"));

        // Each of these counts 4096 bytes: 74 of them stay below MAX_BUFFER_SIZE_BYTES.
        for (int i = 0; i < 100; i++)
            MemLog.d("Big", "x".repeat(2048));
        log = log();
        assertEquals(74, count(log, "Big: "));
        // The newest Big entries push every earlier Count entry out.
        assertEquals(0, count(log, "Count: "));
    }

    @Test
    public void keepsNothingOnceDisabled()
    {
        MemLog.i("Tag", "before");
        MemLog.disableLog();
        MemLog.i("Tag", "after");

        // disableLog also drops what was logged before it, leaving the rendering empty.
        assertEquals("", log());
    }

    @Test
    public void logStorageUsageAddsAStorageEntry()
    {
        MemLog.logStorageUsage(app);

        assertTrue(log(), log().matches("(?s)" + TIME + "s" + DATE + "STORAGEINFO:\\d+: dir: "
                + Pattern.quote(app.getFilesDir().getPath()) + " - space: \\d+\n.*"));
    }

    @Test
    public void userActionListenersLogAndStillRun()
    {
        final List<View> clicked = new ArrayList<View>();
        View view = new View(app);
        view.setOnClickListener(new UserActionLog.OnClickListener("save")
        {
            @Override
            public void onClickLogged(View v)
            {
                clicked.add(v);
            }
        });
        view.setOnLongClickListener(new UserActionLog.OnLongClickListener("save")
        {
            @Override
            public boolean onLongClickLogged(View v)
            {
                return true;
            }
        });
        // The activity is only built, not driven through its lifecycle; the resume entry comes
        // from the explicit activityResumed call.
        Activity activity = Robolectric.buildActivity(Activity.class).get();

        view.performClick();
        // performLongClick returns true because onLongClickLogged's true comes back through the
        // logging listener.
        assertTrue(view.performLongClick());
        UserActionLog.activityResumed(activity);

        assertEquals(1, clicked.size());
        // Each user action is logged as kind u, in call order, with the listener's label and the
        // activity's simple class name.
        assertTrue(log(), log().matches(TIME + "u" + DATE + "CLICK: View 'save' clicked\n"
                + TIME + "u" + DATE + "LONG_CLICK: View 'save' long clicked\n"
                + TIME + "u" + DATE + "ACTIVITY_RESUMED: Activity Activity resumed\n"));
    }
}
