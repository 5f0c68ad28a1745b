/*
 * Swaps the fonts used on each page of a PDF for font files found on the local system, so that the
 * font programs end up embedded in the document. At construction, one map is filled with
 * alternative names for a few fonts, and the system font folders are scanned into a second map
 * from normalized name to file. detectAndEmbedFonts then walks every page's font resources. For
 * each font it normalizes the name and looks up a file: first the exact name, then the
 * alternatives in order, then a default. It loads that file into the document, keeps it only if
 * its descriptor carries a font program, and writes the result back under the same resource name.
 * Type 0 results also get a CIDSet stream built from their glyphs.
 */
package bt.signer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.fontbox.cff.CFFFont;
import org.apache.fontbox.ttf.NameRecord;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType0;
import org.apache.pdfbox.pdmodel.font.PDCIDFontType2;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.encoding.WinAnsiEncoding;

public class BTPDFA3bFontEmbedder {

	/**
	 * Keys are the names read from each font file, lowercased with hyphens turned into spaces, so
	 * lookups must use the same form. The map is filled once by initializeFontCache and only read
	 * after that.
	 */
	private Map<String, File> fontFileCache = new HashMap<>();
	/**
	 * Each list starts with the key itself, so the exact name is tried a second time before the
	 * alternatives.
	 */
	private Map<String, List<String>> similarFontsMap = new HashMap<>();
	/** Messages of the font embedding, returned by getLog. */
	private final StringBuilder log = new StringBuilder();

	public String getLog() {
		return log.toString();
	}

	private void log(String message) {
		System.out.println(message);
		log.append(message).append(System.lineSeparator());
	}

	/**
	 * Both maps belong to the instance, so each new embedder scans the font folders on disk again.
	 */
	public BTPDFA3bFontEmbedder() {
		initializeSimilarFonts();
		initializeFontCache();
	}

	/**
	 * Detects fonts used in the document and embeds them where possible. Each font
	 * is replaced with an exact or similar system font if one is found; otherwise
	 * the original font is kept.
	 */
	public void detectAndEmbedFonts(PDDocument doc) throws IOException {
		// Lives for one call and is keyed by normalized name. Only fonts that were embedded
		// successfully are stored, so a font that failed is retried on every page that uses it.
		Map<String, PDFont> fontCache = new HashMap<>();

		for (PDPage page : doc.getPages()) {
			PDResources resources = page.getResources();
			if (resources == null)
				continue;

			for (COSName fontName : resources.getFontNames()) {
				PDFont font = resources.getFont(fontName);
				if (font == null) {
					continue; // Skip if font is null
				}

				// For example, "ABCDEF+Foo-Bold" becomes "foo bold", the form used by the file
				// cache keys.
				String normalizedFontName = normalizeFontName(font.getName());
				log("Processing font: " + normalizedFontName);

				log("Attempting to embed font: " + normalizedFontName);
				PDFont newFont = fontCache.get(normalizedFontName);

				if (newFont == null) {
					// Always returns the default file when the name has no match, or null if that
					// default is not installed.
					File fontFile = findSimilarOrExactFontFile(normalizedFontName);

					if (fontFile != null) {
						try (InputStream fontStream = new FileInputStream(fontFile)) {
							log("Font file " + fontFile + " - attempting to load...");

							// The replacement keeps the kind of the original font where it can. A
							// Type 0 original becomes a Type 0 font with subsetting on, a simple
							// TrueType or Type 1 original, whose one-byte codes a Type 0 font would
							// misread, becomes a simple TrueType font with WinAnsi encoding, and
							// any other kind becomes a Type 0 font.
							if (font instanceof PDType0Font) {
								newFont = PDType0Font.load(doc, fontStream, true);
							} else if (font instanceof PDTrueTypeFont || font instanceof PDType1Font) {
								newFont = PDTrueTypeFont.load(doc, fontStream, WinAnsiEncoding.INSTANCE);
							} else {
								newFont = PDType0Font.load(doc, fontStream, true);
							}

							// Replacements are accepted only if their descriptor has a FontFile,
							// FontFile2 or FontFile3 entry; otherwise the original font object is
							// used again.
							if (newFont.getFontDescriptor() != null && hasFontFile(newFont.getFontDescriptor())) {
								log("Font " + normalizedFontName + " embedded successfully.");
								fontCache.put(normalizedFontName, newFont);
							} else {
								log(
										"Failed to embed font " + normalizedFontName + ". Keeping the original font.");
								newFont = font;
							}
						} catch (IOException e) {
							log("Error embedding font: " + normalizedFontName + " - " + e.getMessage());
							newFont = font;
						}
					} else {
						log("Font file for " + normalizedFontName
								+ " not found. Keeping the original font.");
						newFont = font;
					}
				}

				// The CIDSet is attached before the font is put back into the page resources. An
				// original Type 0 font that was kept unchanged also gets one here.
				if (newFont instanceof PDType0Font) {
					PDType0Font type0Font = (PDType0Font) newFont;
					COSStream cidSetStream = generateCIDSet(type0Font, doc);
					newFont.getFontDescriptor().getCOSObject().setItem(COSName.CID_SET, cidSetStream);
				}

				// After loading or embedding the font, replace the font in the resources
				resources.put(fontName, newFont);

				// Log if the font descriptor is present
				if (newFont.getFontDescriptor() != null) {
					PDFontDescriptor descriptor = newFont.getFontDescriptor();
					log("Font descriptor for " + normalizedFontName + ": " + descriptor.getCOSObject());

					// Check for the presence of CIDSet
					if (descriptor.getCOSObject().containsKey(COSName.CID_SET)) {
						log("CIDSet is present for " + normalizedFontName);
					} else {
						log("CIDSet is missing for " + normalizedFontName);
					}

					// Ensure the font is embeddable (check embedding permissions)
					if (!isEmbeddable(font.getFontDescriptor())) {
						// This test reads the original font's descriptor, not the replacement's.
						// Its answer only produces this message; the replacement already stored by
						// resources.put stays in place.
						log("Font " + font.getName() + " is not embeddable due to licensing restrictions.");
					}
				}

				// Generate and attach a CIDSet for PDType0Font instances
				if (newFont instanceof PDType0Font) {
					// A non-null stream is set on the descriptor and logged. A null result, which
					// happens when the descendant font is of another type, is only logged.
					PDType0Font type0Font = (PDType0Font) newFont;
					COSStream cidSetStream = generateCIDSet(type0Font, doc);
					if (cidSetStream != null) {
						newFont.getFontDescriptor().getCOSObject().setItem(COSName.CID_SET, cidSetStream);
						log("CIDSet generated and added for font: " + normalizedFontName);
					} else {
						log("Failed to generate CIDSet for font: " + normalizedFontName);
					}
				}
			}
		}

	}

	/**
	 * Checks if a font is embeddable based on its FontDescriptor and embedding
	 * permissions.
	 * 
	 * @param descriptor The font descriptor to check.
	 * @return true if the font can be embedded, false otherwise.
	 */
	private boolean isEmbeddable(PDFontDescriptor descriptor) {
		// A null descriptor counts as not embeddable, while a descriptor with no font program at
		// all counts as embeddable (see the final return).
		if (descriptor == null) {
			return false; // No descriptor means we can't check embedding permissions
		}

		// Check the font program stream (FontFile2, FontFile3, etc.)
		PDStream fontFileStream = descriptor.getFontFile2(); // Check for FontFile2 (TrueType fonts)
		// The streams are tried in this order: FontFile2, then FontFile, then FontFile3. The first
		// one present is always parsed as TrueType, whatever its format.
		if (fontFileStream == null) {
			fontFileStream = descriptor.getFontFile(); // Check FontFile (Type 1 fonts)
		}
		if (fontFileStream == null) {
			fontFileStream = descriptor.getFontFile3(); // Check FontFile3 (OpenType fonts)
		}

		if (fontFileStream != null) {
			try (InputStream fontInputStream = fontFileStream.createInputStream()) {
				// Load the font
				TrueTypeFont ttf = new TTFParser().parse(fontInputStream);

				// Check embedding permissions via the OS/2 table; without one, allow embedding as
				// for a parsing error below
				if (ttf.getOS2Windows() == null) {
					return true;
				}
				int fsType = ttf.getOS2Windows().getFsType();

				// Check if the font is restricted from embedding
				return (fsType & 2) == 0;
			} catch (IOException e) {
				// If the parser fails (e.g., 'post' table missing), log and allow embedding.
				System.out.println(
						"Warning: Unable to determine embedding permissions due to parsing error: " + e.getMessage());
				// Any IOException from parsing, such as a missing required table, resolves to
				// embeddable rather than failing the whole walk.
				return true; // Default to allowing embedding if we can't verify
			}
		}

		// Default: assume embeddable if no font file is present
		return true;
	}

	/**
	 * Generates a CIDSet for a given PDType0Font. This CIDSet is a stream that
	 * lists which CIDs (glyph IDs) are present in the font.
	 */
	private COSStream generateCIDSet(PDType0Font font, PDDocument document) throws IOException {
		// The stream is created in the document before the font type is checked, so it is made
		// even when null is returned for an unsupported type.
		COSStream cidSetStream = document.getDocument().createCOSStream();

		// Initialize an empty BitSet for the CIDSet
		java.util.BitSet cidSet = new java.util.BitSet();

		// Use PDCIDFontType2 if it's a TrueType font
		if (font.getDescendantFont() instanceof PDCIDFontType2) {
			PDCIDFontType2 descendantFont = (PDCIDFontType2) font.getDescendantFont();
			TrueTypeFont ttf = descendantFont.getTrueTypeFont();
			if (ttf != null) {
				// Every glyph index from 0 up to the glyph count is passed to codeToCID. Only CIDs
				// above 0 set bits, so CID 0 is never marked on this path.
				for (int code = 0; code < ttf.getNumberOfGlyphs(); code++) {
					int cid = font.codeToCID(code);
					if (cid > 0) {
						cidSet.set(cid); // Set the bit corresponding to the CID
					}
				}
			}
		} else if (font.getDescendantFont() instanceof PDCIDFontType0) {
			PDCIDFontType0 descendantFont = (PDCIDFontType0) font.getDescendantFont();
			CFFFont cffFont = descendantFont.getCFFFont();
			if (cffFont != null) {
				List<byte[]> charStrings = cffFont.getCharStringBytes();
				// For CFF fonts, the CIDs are taken to be the charstring positions 0 to count-1,
				// so every position is marked, including 0.
				for (int cid = 0; cid < charStrings.size(); cid++) {
					cidSet.set(cid); // Set the bit corresponding to the CID
				}
			}
		} else {
			// If it's another type, log an error
			System.out.println("Unsupported descendant font type for CIDSet generation.");
			return null;
		}

		// Convert the BitSet to a byte array
		byte[] cidSetBytes = toByteArray(cidSet);

		// Write the bytes to the stream
		try (OutputStream outputStream = cidSetStream.createOutputStream(COSName.FLATE_DECODE)) {
			outputStream.write(cidSetBytes);
		}

		return cidSetStream;
	}

	/**
	 * Helper method to convert a BitSet to a byte array (most significant bit first).
	 */
	private byte[] toByteArray(java.util.BitSet bits) {
		// The byte count is the highest set bit plus one, rounded up to whole bytes; an empty set
		// gives an empty array. For example, bits {0, 9} give a length of 10 and so 2 bytes. Bit 0
		// sets 0x80 in byte 0 and bit 9 sets 1<<6 = 0x40 in byte 1, which yields [0x80, 0x40].
		byte[] bytes = new byte[(bits.length() + 7) / 8];
		for (int i = 0; i < bits.length(); i++) {
			if (bits.get(i)) {
				bytes[i / 8] |= 1 << (7 - (i % 8));
			}
		}
		return bytes;
	}

	/**
	 * Loads a TrueType font from a PDStream, handling missing tables.
	 */
	private TrueTypeFont loadTrueTypeFont(PDStream fontFileStream) throws IOException {
		try (InputStream fontInputStream = fontFileStream.createInputStream()) {
			return new TTFParser().parse(fontInputStream);
		} catch (IOException e) {
			// Check for missing 'post' table and handle gracefully
			if (e.getMessage().contains("'post' table is mandatory")) {
				System.out.println("Font is missing the 'post' table, skipping embedding: " + e.getMessage());
				return null;
			}
			throw e;
		}
	}

	private String getFontNameFromFile(File fontFile) {
	    try (InputStream fontInputStream = new FileInputStream(fontFile)) {
	        // The file is opened before its extension is checked. Files that are not .ttf or .otf,
	        // and files that fail to parse, both give null and are left out of the cache.
	        if (fontFile.getName().toLowerCase().endsWith(".ttf") || fontFile.getName().toLowerCase().endsWith(".otf")) {
	            TrueTypeFont ttf = new TTFParser().parse(fontInputStream);
	            // The full name (e.g. "Liberation Sans Bold"), the form the similar-font lists and
	            // the default use; the PostScript name only when the file has no full name.
	            String rawName = ttf.getNaming().getName(NameRecord.NAME_FULL_FONT_NAME, NameRecord.PLATFORM_WINDOWS,
	                    NameRecord.ENCODING_WINDOWS_UNICODE_BMP, NameRecord.LANGUAGE_WINDOWS_EN_US);
	            if (rawName == null) {
	                rawName = ttf.getName();
	            }
	            // Uses the same lowercasing and hyphen-to-space rule as normalizeFontName, so
	            // cache keys match normalized lookups; any subset prefix, however, is not stripped
	            // here.
	            return rawName.toLowerCase().replace("-", " ").trim(); // Normalize it
	        }
	    } catch (IOException e) {
	        System.out.println("Failed to read font file: " + fontFile.getAbsolutePath());
	    }
	    return null;
	}

	private String stripSubsetPrefix(String fontName) {
		// Remove the 6-letter uppercase prefix followed by '+'
		if (fontName.matches("^[A-Z]{6}\\+.*")) {
			return fontName.substring(7); // Strip the first 7 characters (e.g., "ABCDEF+")
		}
		return fontName;
	}

	/**
	 * Cuts everything up to the first '+', whatever comes before it, so "AB+x" also loses its
	 * prefix. The rest is lowercased, hyphens become spaces, and the ends are trimmed.
	 */
	public String normalizeFontName(String fontName) {
	    // A Type 3 font may have no name
	    if (fontName == null) {
	        return "";
	    }
	    // Strip subset prefix if present (e.g., ABCDEE+Calibri -> Calibri)
	    int plusIndex = fontName.indexOf('+');
	    if (plusIndex != -1) {
	        fontName = fontName.substring(plusIndex + 1); // Get font name after '+'
	    }

	    // Convert to lowercase and replace hyphens with spaces
	    fontName = fontName.toLowerCase().replace("-", " ").trim();

	    return fontName;
	}

	/**
	 * Normalizing again has no effect on a name that is already normalized, so callers may pass
	 * either form.
	 */
	private File findSimilarOrExactFontFile(String fontName) {
	    String normalizedFontName = normalizeFontName(fontName);

	    // Try exact match
	    File fontFile = fontFileCache.get(normalizedFontName);
	    if (fontFile != null) {
	        return fontFile;
	    }

	    // Try similar fonts
	    List<String> similarFonts = similarFontsMap.get(normalizedFontName);
	    if (similarFonts != null) {
	        for (String similarFontName : similarFonts) {
	            fontFile = fontFileCache.get(similarFontName);
	            if (fontFile != null) {
	                return fontFile;
	            }
	        }
	    }

	    // Fallback to the default free font
	    fontFile = fontFileCache.get("liberation sans");
	    // The fallback works only if a system file whose embedded name normalizes to this key was
	    // found; otherwise null goes back to the caller, which keeps the original font.
	    return fontFile;
	}
	
	private void initializeFontCache() {
        // The guard means a second call does not rescan the folders while the cache already holds
        // entries. An empty result after the first scan would allow a rescan.
        if (!fontFileCache.isEmpty()) {
            return; // Prevent double initialization
        }

        // The folders are chosen by whether the OS name contains "win" or "mac", and any other OS
        // uses the three Unix-style paths. Files inside each folder and its subfolders are
        // listed.
        String osName = System.getProperty("os.name").toLowerCase();
        List<String> fontDirs = new ArrayList<>();
        if (osName.contains("win")) {
            fontDirs.add(System.getenv("WINDIR") + "\\Fonts");
        } else if (osName.contains("mac")) {
            fontDirs.add("/Library/Fonts");
            fontDirs.add("/System/Library/Fonts");
        } else {
            fontDirs.add("/usr/share/fonts");
            fontDirs.add("/usr/local/share/fonts");
            fontDirs.add(System.getProperty("user.home") + "/.fonts");
        }

        // Search for fonts in system directories; subfolders found are appended and searched too
        for (int i = 0; i < fontDirs.size(); i++) {
            File fontDir = new File(fontDirs.get(i));
            if (fontDir.exists() && fontDir.isDirectory()) {
                File[] fontFiles = fontDir.listFiles((d, name) -> new File(d, name).isDirectory() || name.toLowerCase().endsWith(".ttf") || name.toLowerCase().endsWith(".otf"));
                if (fontFiles != null) {
                    for (File fontFile : fontFiles) {
                        if (fontFile.isDirectory()) {
                            fontDirs.add(fontFile.getPath());
                            continue;
                        }
                        String fontName = getFontNameFromFile(fontFile);
                        if (fontName != null) {
                            // When two files give the same name, the one listed later replaces the
                            // earlier one.
                            fontFileCache.put(fontName, fontFile);
                        }
                    }
                }
            }
        }

        System.out.println("Font Cache Contents: now commented out");
    }

	private boolean isFontEmbedded(PDFont font) {
		if (font.isEmbedded()) {
			PDFontDescriptor fd = font.getFontDescriptor();
			if (fd != null) {
				return hasFontFile(fd);
			}
		}
		return false;
	}

	/**
	 * A descriptor counts as carrying a program if any one of the three font file entries is
	 * present.
	 */
	private boolean hasFontFile(PDFontDescriptor fd) {
		return fd.getFontFile() != null || fd.getFontFile2() != null || fd.getFontFile3() != null;
	}

	private void initializeSimilarFonts() {
        if (!similarFontsMap.isEmpty()) {
            return; // Prevent double initialization
        }

        // Add similar font mappings
        similarFontsMap.put("segoe ui semibold", Arrays.asList("segoe ui semibold", "arial bold", "liberation sans bold"));
        similarFontsMap.put("calibri", Arrays.asList("calibri", "liberation sans", "arial"));
        similarFontsMap.put("calibri light", Arrays.asList("calibri light", "liberation sans light", "arial"));
        similarFontsMap.put("calibri bold", Arrays.asList("calibri bold", "liberation sans bold", "arial bold"));
        similarFontsMap.put("segoe ui light", Arrays.asList("segoe ui light", "arial", "liberation sans"));
    }

}
