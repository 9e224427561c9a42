package elnenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsIntoTheBrowser() throws Exception {
        Phone.root("root1");
        final Phone p = Phone.start();
        assertEquals("", String.valueOf(p.get("app.ui.AppContext", "currentPath")).replace("null", ""));
        p.stop();
    }
}
