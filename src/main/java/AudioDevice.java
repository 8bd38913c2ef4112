import java.awt.Component;

interface AudioDevice {
    // TODO skeleton
}
