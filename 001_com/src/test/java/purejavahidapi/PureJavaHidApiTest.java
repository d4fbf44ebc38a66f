package purejavahidapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The HID layer on the system's hidapi, on a machine with no HID device. */
class PureJavaHidApiTest {

    @Test
    void enumeratesNoDevice() {
        assertEquals(List.of(), PureJavaHidApi.enumerateDevices());
    }
}
