// Stand-in for Folia's io.papermc.paper.threadedregions.RegionizedServer, which plug-ins look up to detect Folia.
// The stand-in jar holds it only under folia/; the plug-in's class loader defines it in Folia mode alone.
package io.papermc.paper.threadedregions;

public final class RegionizedServer {
    private RegionizedServer() {
    }
}
