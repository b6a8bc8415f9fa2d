// Stand-in for Blaze3D's render pipeline (com.mojang.blaze3d.pipeline.RenderPipeline): a name only.
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
