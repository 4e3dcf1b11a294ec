// Stand-in for Gridworks' ElectricDevice: only what this mod calls.
package net.antwire.gridworks.api;

import net.antwire.gridworks.grid.VoltageClass;

public interface ElectricDevice {
    VoltageClass voltage();

    boolean accepts(VoltageClass voltage);

    double demand();

    void supplied(double fraction, long gameTime);

    void supplied(double fraction, double volts, long gameTime);

    void supplied(double fraction, double volts, VoltageClass via, long gameTime);
}
