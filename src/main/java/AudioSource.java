final class AudioSource {
    // TODO skeleton
}
