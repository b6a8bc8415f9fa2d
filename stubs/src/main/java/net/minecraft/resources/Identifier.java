// Stand-in for Minecraft's namespaced id (net.minecraft.resources.Identifier).
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    public static Identifier parse(String location) {
        int separator = location.indexOf(':');
        // Unlike the real parse, there is no character check and no exception.
        return separator < 0 ? new Identifier("minecraft", location) : new Identifier(location.substring(0, separator), location.substring(separator + 1));
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
