package kd.sihc.soefam.common.constants.ocr;

/**
 * Keys of the OCR recognition of certificate photos.
 */
public interface OcrParamConstants {
}
