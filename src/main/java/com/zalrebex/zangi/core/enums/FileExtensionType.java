package com.zalrebex.zangi.core.enums;

/**
 * Kinds of file attachments. Document kinds are named by their extension in capitals (ImageUtils looks them up with
 * valueOf(extension.toUpperCase())); audio files are AUDIO, other known MIME types UNSUPPORTED_DOCUMENT.
 */
public enum FileExtensionType {
    UNKNOWN("FILE"),
    UNSUPPORTED_DOCUMENT("FILE"),
    AUDIO("AUDIO"),
    PDF("PDF"),
    DOC("DOC"),
    DOCX("DOCX"),
    TXT("TXT"),
    RTF("RTF"),
    PPT("PPT"),
    PPTX("PPTX"),
    XLS("XLS"),
    XLSX("XLSX"),
    CSV("CSV"),
    ZIP("ZIP"),
    RAR("RAR"),
    APK("APK"),
    EXE("EXE"),
    DMG("DMG");

    private final String typeStr;

    FileExtensionType(String typeStr) {
        this.typeStr = typeStr;
    }

    /** The label drawn on the file's icon. */
    public String getTypeStr() {
        return typeStr;
    }
}
