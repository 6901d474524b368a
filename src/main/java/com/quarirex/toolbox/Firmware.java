/*
 * Describes a firmware release as a Jackson-bindable bean: a list of FirmwareFile entries, a
 * release notes file name, supported version numbers and an int version. Each FirmwareFile pairs a
 * name, a FIRMWARE_TYPE, a hash and a Version. Version holds a dotted number string checked at
 * construction and orders it part by part as integers, with equals and hashCode both following
 * that order, so "1.2" and "1.02.0" are the same version.
 */
package com.quarirex.toolbox;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Firmware {


    private List<FirmwareFile> firmwareFiles;
    private String releaseNotesFileName;

    private List<Integer> supportedFirmwareVersions;

    private int version;

    public List<FirmwareFile> getFirmwareFiles() {
        return firmwareFiles;
    }

    public String getReleaseNotesFileName() {
        return releaseNotesFileName;
    }

    public List<Integer> getSupportedFirmwareVersions() {
        return supportedFirmwareVersions;
    }

    public int getVersion() {
        return version;
    }

    public void setFirmwareFiles(List<FirmwareFile> firmwareFiles) {
        this.firmwareFiles = firmwareFiles;
    }

    public void setReleaseNotesFileName(String releaseNotesFileName) {
        this.releaseNotesFileName = releaseNotesFileName;
    }

    public void setSupportedFirmwareVersions(List<Integer> supportedFirmwareVersions) {
        this.supportedFirmwareVersions = supportedFirmwareVersions;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public static class FirmwareFile {

        public static enum FIRMWARE_TYPE {
            NORDIC_APP,
            NORDIC_APP_BUTTONLESS,
            CUSTOM_MCU_1
        }

        /**
         * Name of the firmware file
         */
        private String fileName;

        /**
         * Type of the firmware file
         */
        private FIRMWARE_TYPE type;

        /**
         * Version of the firmware
         */
        private Version version;

        /**
         * hash to compare with
         */
        private String hash;

        public String getFileName() {
            return fileName;
        }

        public String getHash() {
            return hash;
        }

        public FIRMWARE_TYPE getType() {
            return type;
        }

        public Version getVersion() {
            return version;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public void setHash(String hash) {
            this.hash = hash;
        }

        public void setType(FIRMWARE_TYPE type) {
            this.type = type;
        }

        public void setVersion(Version version) {
            this.version = version;
        }

        public FirmwareFile() {}

        /**
         * Copies all four fields; the Version reference is shared with the source, not duplicated.
         */
        public FirmwareFile(FirmwareFile firmwareFile) {
            this.fileName = firmwareFile.fileName;
            this.type = firmwareFile.type;
            this.version = firmwareFile.version;
            this.hash = firmwareFile.hash;
        }

        public static class Version implements Comparable<Version> {
            /**
             * Serialized under the JSON name version, the same name the creator reads.
             */
            @JsonProperty("version")
            private String value;

            /**
             * Jackson builds Version through this constructor, so a null or malformed string makes
             * deserialization fail.
             */
            @JsonCreator
            public Version(@JsonProperty("version") String version) {
                if (version == null) {
                    throw new IllegalArgumentException("Version can not be null");
                }
                // Accepts one or more digit runs joined by single dots: "1" and "1.2.03" pass,
                // while "", "1.", "v1" and "1..2" throw.
                if (!version.matches("[0-9]+(\\.[0-9]+)*")) {
                    throw new IllegalArgumentException("Invalid version format");
                }
                this.value = version;
            }

            public final String get() {
                return this.value;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) {
                    return true;
                }

                if (o == null || Version.class != o.getClass()) {
                    return false;
                }

                // Equality follows compareTo, so "1.0" equals "1" and "01" equals "1".
                if (compareTo((Version)o) == 0) {
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public int hashCode() {
                String[] parts = this.get().split("\\.");
                int end = parts.length;
                // Trailing all-zero parts are dropped so that versions equal under compareTo, like
                // "1.2" and "1.2.0", hash alike.
                while (end > 0 && parts[end - 1].matches("0+")) {
                    end--;
                }
                int result = 1;
                for (int i = 0; i < end; i++) {
                    // Leading zeros are stripped but one character always stays: "02" becomes "2"
                    // and "00" becomes "0"; for "1.02.0" the loop sees "1" and "2", the same input
                    // as for "1.2".
                    result = 31 * result + parts[i].replaceFirst("^0+(?=.)", "").hashCode();
                }
                return result;
            }

            @Override
            public int compareTo(Version other) {
                if (other == null) {
                    // A null version sorts below every real one.
                    return 1;
                }

                String[] thisParts = this.get().split("\\.");
                String[] thatParts = other.get().split("\\.");
                // Missing parts count as 0: comparing "1.2" with "1.2.1" reaches index 2 with 0
                // against 1 and returns -1.
                int length = Math.max(thisParts.length, thatParts.length);
                for (int i = 0; i < length; i++) {
                    // A part beyond int range passes the constructor's pattern but makes parseInt
                    // throw NumberFormatException here and in equals.
                    int thisPart = i < thisParts.length ? Integer.parseInt(thisParts[i]) : 0;
                    int thatPart = i < thatParts.length ? Integer.parseInt(thatParts[i]) : 0;
                    if (thisPart < thatPart) {
                        return -1;
                    }
                    if (thisPart > thatPart) {
                        return 1;
                    }
                }
                return 0;
            }
        }
    }
}
