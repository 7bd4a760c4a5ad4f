package com.evderia.plugins.user;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/**
 * What cf tells of the CPU.
 */
public class CpuUtils {
	/**
	 * "Normal": the CPU family (arm, x86 or mips), "Full": the raw CPU description from
	 * /proc/cpuinfo ("" if it cannot be read), "Extended": the full architecture name, such as
	 * aarch64 or x86_64.
	 */
	public static String cpuArch(String mode) {
		String arch = System.getProperty("os.arch");
		if (mode.equals("Full")) {
			try {
				return new String(Files.readAllBytes(new File("/proc/cpuinfo").toPath()), StandardCharsets.UTF_8);
			} catch (Exception e) {
				return "";
			}
		}
		if (mode.equals("Extended"))
			return arch;
		String lower = arch.toLowerCase(Locale.ROOT);
		if (lower.startsWith("mips"))
			return "mips";
		if (lower.startsWith("x86") || lower.equals("amd64") || lower.matches("i[3-6]86"))
			return "x86";
		return "arm";
	}
}
