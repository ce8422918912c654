package dk.daldelia.android.util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.springframework.core.io.FileSystemResource;

/**
 * {@code FileSystemResource} which is not based on the filename of the underlying {@link File}
 */
public class RenameableFileSystemResource extends FileSystemResource {
	private String filename;

	/**
	 * @param file 
	 * @see FileSystemResource#FileSystemResource(File)
	 * @param filename Name of the resource
	 */
	public RenameableFileSystemResource(File file, String filename) {
		super(file);
		this.filename = filename;
	}

	/**
	 * @param path 
	 * @see FileSystemResource#FileSystemResource(String)
	 * @param filename Name of the resource
	 */
	public RenameableFileSystemResource(String path, String filename) {
		super(path);
		this.filename = filename;
	}

	@Override
  public String getFilename() {
		// Without an explicit name, the underlying file's own name is used.
		if(filename == null) return super.getFilename();
		try {
      // URL-encoded, so a name such as "a b.pdf" becomes "a+b.pdf".
      return URLEncoder.encode(filename, "utf-8");
    } catch (UnsupportedEncodingException e) {
      // fall back to the unencoded name
    }
		// UTF-8 is always supported, so this raw-name fallback is only a formality.
		return filename;
	}
}
