package com.bradania.android.sdk.Models.Config;

/** An entry of the config's list of the same name. */
public class TestArea {
}
