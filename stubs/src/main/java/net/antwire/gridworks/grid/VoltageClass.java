// Stand-in for Gridworks' VoltageClass: only what this mod calls.
package net.antwire.gridworks.grid;

public enum VoltageClass {
    DC_12V, AC_230V, MV_10KV
}
