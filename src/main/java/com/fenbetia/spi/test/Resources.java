/*
 * Holds absolute paths on external storage for the scripts and the folder that tests read; the
 * class only holds constants.
 */
package com.fenbetia.spi.test;

/**
 * Resource file names used by tests.
 */
public final class Resources {

	public static final String POWER_MANAGER_TEST_SCRIPT = "/sdcard/PowerManagerTest.txt";

	public static final String LOCATION_DETERMINATION_ALGORITHM_TEST_SCRIPT =
	                                       "/sdcard/LocationDeterminationAlgorithmTest.txt";

	public static final String COMPRESSED_FILE_READER_TEST_SCRIPT =
	                                       "/sdcard/AndroidCompressedFileReaderTest.txt";

	/**
	 * Unlike the other constants, this names a directory rather than a script file.
	 */
	public static final String TILING_TEST_FOLDER = "/sdcard/__tiling_test";
}
