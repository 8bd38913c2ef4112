final class SceneRenderer {
    Model models[] = new Model[64];
    int modelCount;
    // Average RGB of each texture, filled by the caller that loads the textures.
    int textureColours[];

    final void addModel(byte check, Model model) {
        // When full, the array doubles, so the first growth goes from 64 to 128.
        if(modelCount == models.length) {
            Model grown[] = new Model[modelCount * 2];
            System.arraycopy(models, 0, grown, 0, modelCount);
            models = grown;
        }
        models[modelCount++] = model;
    }

    final void clearModels(int check) {
        // Nulls the used slots so the models can be collected. The array keeps its grown size.
        for(int i = 0; i < modelCount; i++)
            models[i] = null;
        modelCount = 0;
    }

    /**
     * 12345678 has no colour and gives 0. A colour fill from Palette.rgb is unpacked to 24-bit
     * RGB; a texture number gives that texture's average colour.
     */
    final int getTextureColor(int fill, int check) {
        if(fill == 12345678)
            return 0;
        // textureColours must be filled before any texture number is looked up.
        if(fill >= 0)
            return textureColours[fill];
        int colour = -1 - fill;
        // Each 5-bit channel is shifted to the top of its byte. Blue -32 gives colour 31, so 31 <<
        // 3 = 248 (0x0000F8).
        return ((colour >> 10 & 0x1f) << 19) + ((colour >> 5 & 0x1f) << 11) + ((colour & 0x1f) << 3);
    }
}
