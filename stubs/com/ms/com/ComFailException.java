package com.ms.com;

// Stands in for the Microsoft VM's com.ms.com.ComFailException, the unchecked exception of a
// failed COM call, which SoundOutput catches around DirectSoundBuffer.stop. The stand-in sound
// classes never fail.
public class ComFailException extends RuntimeException {
}
