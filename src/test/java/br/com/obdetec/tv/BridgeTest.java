package br.com.obdetec.tv;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Each test starts MainActivity afresh, with a media server beside it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.Web.class)
public abstract class BridgeTest {

    Server server;
    Page page;

    @Before public void start() throws Exception { server = new Server(); page = new Page(); }

    @After public void stop() throws Exception { page.destroy(); server.close(); }
}
