/*
 * Reads the comment of a zip file, unpacks selected entries to given paths, and builds a zip from
 * a list of files with a comment. readZipComment reads at most the last 8192 bytes of the file and
 * passes them to extractZipComment, which scans backwards for the end-of-central-directory record.
 * All three public methods catch their I/O errors and report them only as null or false.
 */
package jp.selmelor.base.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * zipファイルを取り扱う
 */
public final class ZipUtils {

	/**
	 * Returns null for an empty or unreadable file or when no end record is in the tail; since the
	 * comment starts 22 bytes after the record, at most 8170 comment bytes fit in the buffer.
	 */
	public static String readZipComment(File zip) {
		String comment = null;
		try (FileInputStream fis = new FileInputStream(zip)) {
			int fileLength = (int) zip.length();
			byte[] buffer = new byte[Math.min(fileLength, 8192)];
			// For a 20000-byte file this skips 11808 bytes and reads the final 8192; for a
			// 100-byte file it skips nothing and reads all 100.
			fis.skip(fileLength - buffer.length);
			int bytesRead = fis.read(buffer);
			if (bytesRead > 0) {
				comment = extractZipComment(buffer, bytesRead);
			}
		} catch (Exception e) {
			e.toString();
		}
		return comment;
	}

	// 終端レコード(PK\5\6)を後ろから探し、その後ろのコメントを読み出す
	private static String extractZipComment(byte[] fileData, int fileSize) {
		byte[] sig = new byte[] { 80, 75, 5, 6 };
		int start = Math.min(fileData.length, fileSize);
		// The end record is at least 22 bytes long, so the scan starts 22 bytes before the end and
		// moves backwards, taking the match nearest the end.
		for (int i = start - 22; i >= 0; i--) {
			boolean isValid = true;
			for (int k = 0; k < sig.length; k++) {
				if (fileData[i + k] != sig[k]) {
					isValid = false;
					break;
				}
			}
			if (isValid) {
				// Little-endian 16-bit length at offset 20 of the record; bytes 0x10 then 0x01
				// give 16 + 1 * 256 = 272.
				int commentLen = (fileData[i + 20] & 0xFF) + (fileData[i + 21] & 0xFF) * 256;
				int realLen = start - i - 22;
				// Clamped to the bytes actually present after the record, so a declared length
				// past the buffer end never reads out of range; the bytes are decoded with the
				// default charset.
				return new String(fileData, i + 22, Math.min(commentLen, realLen));
			}
		}
		return null;
	}

	/**
	 * Matches entries by base name only and writes each match to the path mapped to that name, so
	 * a name appearing twice is written twice and the later copy wins. Returns true if any entry
	 * was written, even when a later error stops the loop.
	 */
	public static boolean extractEntries(File zip, Map<String, String> entries) {
		boolean entriesFound = false;
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				// File is used only to take the last path component, so an entry named
				// a/b/prefs.xml matches the key prefs.xml.
				File innerFile = new File(entry.getName());
				if (entries.containsKey(innerFile.getName())) {
					try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(entries.get(innerFile.getName())))) {
						byte[] buffer = new byte[1024];
						int len;
						while ((len = zis.read(buffer)) != -1) {
							bos.write(buffer, 0, len);
						}
						zis.closeEntry();
					}
					entriesFound = true;
				}
			}
		} catch (FileNotFoundException e) {
			e.toString();
		} catch (IOException e) {
			e.toString();
		}
        return entriesFound;
	}

    /**
     * Files that do not exist are skipped. Each entry is named by base name only, so two files
     * with the same name make putNextEntry throw; the zip is then left partial and false is
     * returned.
     */
    public static boolean createZip(List<File> list, File zip, String comment) {
        byte[] buf = new byte[1024];
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			// The comment goes into the end record, where readZipComment looks for it.
			zos.setComment(comment);

            int len;
            for (File file : list) {
                if (file.exists()) {
                    try (InputStream is = new FileInputStream(file)) {
                        zos.putNextEntry(new ZipEntry(file.getName())); // 次のエントリー

                        while ((len = is.read(buf)) != -1) {
                            zos.write(buf, 0, len);
                        }
                    }
                    // Called after the inner try has closed the input file, ending this entry
                    // before the next putNextEntry.
                    zos.closeEntry();
                }
            }

        } catch (FileNotFoundException e) {
            e.toString();
            return false;
        } catch (IOException e) {
            e.toString();
            return false;
        }
        // An archive cut short by an error returns false above.
        return zip.exists();
    }

}
