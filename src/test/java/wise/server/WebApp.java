/*
 * Runs the web app under src/main/webapp on an embedded Jetty server at context path /nujava,
 * after creating the index folders under /disc_index. start builds the server, adds JSP and JNDI
 * support, starts it and stores the resulting base URL in base. stop shuts the server down. Call
 * start before reading base or calling stop.
 */
package wise.server;

import java.io.File;
import java.util.Collections;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/** Test helper: the web app of src/main/webapp under an embedded Jetty, as jetty:run loads it. */
public class WebApp {

    public Server server;
    public String base;

    public static void makeFolders() {
        // mkdirs also creates missing parents, and a folder that already exists is left untouched,
        // so repeated runs do not fail here.
        for (String folder : new String[] {"pending", "urls", "index", "deltas", "old_index"}) {
            new File("/disc_index/" + folder).mkdirs();
        }
    }

    public WebApp start() throws Exception {
        makeFolders();
        // Port 0 lets the operating system pick a free port, so parallel or repeated runs do not
        // collide; the real port is read only after start.
        server = new Server(0);
        // The Env and Plus configurations are inserted after FragmentConfiguration so that JNDI
        // resources declared for the web app, such as a data source from jetty-env.xml, are bound
        // when the context starts.
        Configuration.ClassList.setServerDefault(server)
            .addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
                "org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
        WebAppContext context = new WebAppContext("src/main/webapp", "/nujava");
        // Jasper is registered as a servlet container initializer so JSP pages compile. It needs
        // the InstanceManager attribute set below, and the starter bean runs the initializers when
        // the context starts.
        context.setAttribute("org.eclipse.jetty.containerInitializers",
            Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
        context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
        context.addBean(new ServletContainerInitializersStarter(context), true);
        server.setHandler(context);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/nujava/";
        return this;
    }

    public void stop() throws Exception {
        server.stop();
    }
}
