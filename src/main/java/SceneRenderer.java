final class SceneRenderer {
    // TODO skeleton
    final void addModel(byte check, Model m) {
    }

    final void clearModels(int check) {
    }

    final int getTextureColor(int fill, int check) {
        return 0;
    }
}
