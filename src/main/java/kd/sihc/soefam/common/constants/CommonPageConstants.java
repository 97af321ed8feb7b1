package kd.sihc.soefam.common.constants;

/**
 * Keys shared by the app's pages (the batch fill popups implement it; they read no key of it yet).
 */
public interface CommonPageConstants {
}
