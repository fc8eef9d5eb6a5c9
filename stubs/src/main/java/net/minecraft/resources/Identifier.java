// Stand-in for Minecraft's Identifier: a namespace and a path.
package net.minecraft.resources;

public record Identifier(String getNamespace, String getPath) {
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        Identifier id = tryBuild(namespace, path);
        // Minecraft throws its own runtime exception type here rather than
        // IllegalArgumentException, so a catch written for one misses the other.
        if (id == null) throw new IllegalArgumentException("Non [a-z0-9_.-] character in id " + namespace + ":" + path);
        return id;
    }

    public static Identifier withDefaultNamespace(String path) {
        return fromNamespaceAndPath("minecraft", path);
    }

    public static Identifier parse(String text) {
        int i = text.indexOf(':');
        return i < 0 ? withDefaultNamespace(text) : fromNamespaceAndPath(text.substring(0, i), text.substring(i + 1));
    }

    /** null when the text is no id */
    public static Identifier tryParse(String text) {
        int i = text.indexOf(':');
        return i < 0 ? tryBuild("minecraft", text) : tryBuild(text.substring(0, i), text.substring(i + 1));
    }

    private static Identifier tryBuild(String namespace, String path) {
        return namespace.matches("[a-z0-9_.-]*") && path.matches("[a-z0-9_./-]*") ? new Identifier(namespace, path) : null;
    }

    @Override
    public String toString() {
        return getNamespace + ":" + getPath;
    }
}
