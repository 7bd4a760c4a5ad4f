/*
 * Stand-in for the device libraries that the host's plug-in installer puts into a plug-in's
 * folder (zipper/libun7zip.so, cf/cf-jni.lib). It exports nothing: the plug-ins only load it.
 */
