// Stand-in for Gridworks' Chargeable: only what this mod calls.
package net.antwire.gridworks.api;

public interface Chargeable {
    double capacityWh();

    double storedWh();

    /** Returns the energy taken. */
    double insert(double wh);

    double maxChargeWatts();
}
