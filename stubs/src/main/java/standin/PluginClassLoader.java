// The plug-in's class loader on the stand-in server: the plug-in's own classes first, then the server's, without the
// packages that the platform lacks (Spigot: Paper's and Adventure's; Paper and Spigot: Folia's).
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

final class PluginClassLoader extends URLClassLoader {
    private static final String FOLIA = "io.papermc.paper.threadedregions.";
    /** Folia's marker class, kept out of the stand-in's class path under this folder (see stubs/pom.xml). */
    private static final String FOLIA_MARKER = FOLIA + "RegionizedServer";

    private final StandInServer.Platform platform;

    PluginClassLoader(URL plugin, ClassLoader server, StandInServer.Platform platform) {
        super(new URL[] {plugin}, server);
        this.platform = platform;
    }

    private boolean refuses(String name) {
        return platform != StandInServer.Platform.FOLIA && name.startsWith(FOLIA)
                || platform == StandInServer.Platform.SPIGOT && (name.startsWith("io.papermc.") || name.startsWith("net.kyori."));
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (refuses(name)) {
            throw new ClassNotFoundException(name + " is not on a " + platform + " server");
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null && name.equals(FOLIA_MARKER)) {
                type = defineFoliaMarker(name);
            }
            if (type == null) {
                try {
                    type = findClass(name);
                } catch (ClassNotFoundException notOwn) {
                    type = getParent().loadClass(name);
                }
            }
            if (resolve) {
                resolveClass(type);
            }
            return type;
        }
    }

    private Class<?> defineFoliaMarker(String name) throws ClassNotFoundException {
        try (InputStream in = getParent().getResourceAsStream("folia/" + name.replace('.', '/') + ".class")) {
            if (in == null) {
                throw new ClassNotFoundException(name);
            }
            byte[] bytes = in.readAllBytes();
            return defineClass(name, bytes, 0, bytes.length);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }
}
