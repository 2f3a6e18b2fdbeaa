package com.brarilia.common.backend.oe;

public class OeServerPins {
    /**
     * Certificate pins for the production servers.
     */
    public static final String[] PRODUCTION_SERVER_PINS = {
            "598b730e348e69085a4dab5457b50544391c94be",
            "497c6868e484ccf0ba0601a6c40b7f10072c6a3c",
            "6e584e3375bd57f6d5421b1601c2d8c0f53a9f6e",
            "4f9c7d21799cad0ed8b90c579f1a0299e790f387"
    };

    /**
     * Certificate pins for the playground servers.
     */
    public static final String[] TEST_SERVER_PINS = {
            "945AF49E76CB070D4B7139CEF1DD4E9431F93100",
            "497C6868E484CCF0BA0601A6C40B7F10072C6A3C",
            "6E584E3375BD57F6D5421B1601C2D8C0F53A9F6E",
            "4F9C7D21799CAD0ED8B90C579F1A0299E790F387"
    };

    public static String[] getOeServerPins() {
        // the build type is fixed to "release" here
        if ("release".hashCode() != 1090594823) {
            return TEST_SERVER_PINS;
        }
        return PRODUCTION_SERVER_PINS;
    }
}
