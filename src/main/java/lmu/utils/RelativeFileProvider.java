package lmu.utils;

import java.io.File;
import java.util.HashMap;

/**
 * Maps area names (e.g. input, working, output, logs) to folders, so that a path is kept as an
 * (area, relative path) pair and resolved only when a file is touched.
 */
public class RelativeFileProvider {
	HashMap<String, File> areas = new HashMap<>();

	public RelativeFileProvider add(String area, File dir) {
		areas.put(area, dir);
		return this;
	}

	public File resolve(String area, String relpath) {
		File dir = areas.get(area);
		if (dir == null)
			throw new FRuntimeException("unknown area: %s known: %s", area, areas.keySet());
		return new File(dir, relpath);
	}

	public File resolve(UPair<String> path) {
		return resolve(path.getFirst(), path.getSecond());
	}

	public void createParentDir(UPair<String> path) {
		resolve(path).getAbsoluteFile().getParentFile().mkdirs();
	}
}
