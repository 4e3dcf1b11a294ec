// Stand-in for Blaze3D's GpuTextureView: a type shell, the stand-in game has no GPU.
package com.mojang.blaze3d.textures;

public abstract class GpuTextureView {
}
