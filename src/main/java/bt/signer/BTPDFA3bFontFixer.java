/*
 * Makes the fonts of a loaded PDFBox document more PDF/A-3b friendly and returns a text log of
 * what happened. fixFontsInDocument visits every font resource on every page, runs fixFontIssues
 * on it, then validateFont. For Type0 fonts the fixes fill in descriptor entries and rebuild the
 * CIDSet stream and the W width array, from codes found by re-parsing the Tf/Tj/TJ operators of
 * all page content streams. The fixes also strip a six-letter subset prefix from the font name.
 * All methods append to one shared StringBuilder that lives as long as the fixer object.
 */
package bt.signer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.fontbox.cmap.CMap;
import org.apache.fontbox.cmap.CodespaceRange;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDCIDFont;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

public class BTPDFA3bFontFixer {

	/**
	 * Shared by every method and never cleared, so a second fixFontsInDocument call on the same
	 * instance returns the earlier run's text as well.
	 */
	private StringBuilder log = new StringBuilder();

	/**
	 * A font dictionary used on several pages is reached again for each page, so it is fixed and
	 * validated once per page that lists it. Errors are logged per font and do not stop the loop.
	 */
	public String fixFontsInDocument(PDDocument document) throws IOException {
		// Loop over all pages
		for (PDPage page : document.getPages()) {
			PDResources resources = page.getResources();

			if (resources != null) {
				// Fonts are looked up by resource name, so two names pointing at one font
				// dictionary are both processed.
				for (COSName fontName : resources.getFontNames()) {

					PDFont font = resources.getFont(fontName);
					if (font != null) {
						log.append("Processing font: ").append(font.getName()).append("\n");

						try {
							// Fixes run before validation so the check sees the updated
							// dictionaries; only IOException is caught here, so other exceptions
							// propagate to the caller.
							fixFontIssues(document, font);

							// Verify the fix by re-validating the font after making changes
							boolean fontValid = validateFont(font, page);
							if (fontValid) {
								log.append("Font ").append(font.getName()).append(" is now PDF/A-3b compliant.\n");
							} else {
								log.append("Font ").append(font.getName()).append(" still has issues after fixing.\n");
							}

						} catch (IOException e) {
							log.append("Error fixing font ").append(font.getName()).append(": ").append(e.getMessage())
									.append("\n");
						}
					}
				}
			}
		}

		// The returned string is the whole accumulated log, the same text getLog gives.
		log.append("All fonts in the document have been processed.\n");
		return log.toString();
	}


	/**
	 * Validates whether the font is compliant with PDF/A-3b.
	 * Performs checks on embedding, CIDSet, and width consistency for Type0 fonts.
	 */
	private boolean validateFont(PDFont font, PDPage page) throws IOException {
		// Starts true and only ever moves to false, so every check runs and logs even after an
		// earlier one fails.
		boolean isValid = true;

		// Check if the font is embedded
		if (!font.isEmbedded()) {
			log.append("ERROR: Font ").append(font.getName()).append(" is not embedded.\n");
			isValid = false;
		}

		// Type0 (CID-keyed) font specific checks
		if (font instanceof PDType0Font) {
			// Both checks get the shared log; the font passes only if embedding, CIDSet and widths
			// all pass.
			PDType0Font type0Font = (PDType0Font) font;

			// Validate CIDSet
			boolean cidSetValid = BTPdfValidator.validateCIDSet(type0Font, page, log);
			if (!cidSetValid) {
				isValid = false;
			}

			// Validate stored and program widths match
			boolean widthsValid = BTPdfValidator.compareStoredAndProgramWidths(type0Font, log);
			if (!widthsValid) {
				isValid = false;
			}
		}

		return isValid;
	}

	/**
	 * Apply the necessary fixes for non-compliant fonts.
	 */
	private void fixFontIssues(PDDocument document, PDFont font) throws IOException {
		// Type0 fonts get descriptor, CIDSet, width and name fixes, TrueType and Type1 fonts only
		// descriptor and name fixes, and any other font type is only logged.
		if (font instanceof PDType0Font) {
			// Handle Type0 font (CID-keyed)
			PDType0Font type0Font = (PDType0Font) font;
			ensureFontDescriptor(type0Font);

			// Fix CIDSet
			try {
				// Any exception from the CIDSet rebuild, including reflection failures, is printed
				// and swallowed so width and name fixes still run.
				fixCIDSet(document, type0Font);
			} catch (Exception e) {

				e.printStackTrace();
			}
			// Synchronize widths
			synchronizeFontWidths(type0Font, document);

			// Rename font if necessary
			renameFont(type0Font, document);

		} else if (font instanceof PDTrueTypeFont || font instanceof PDType1Font) {
			// Handle TrueType or Type1 fonts
			log.append("Handling TrueType/Type1 font: ").append(font.getName()).append("\n");
			ensureFontDescriptor(font);

			// Rename font if necessary
			renameFont(font, document);
		} else {
			log.append("Skipping unsupported font: ").append(font.getName()).append("\n");
		}
	}

	/**
	 * Ensure that the font has a FontDescriptor.
	 */
	private void ensureFontDescriptor(PDFont font) throws IOException {
		// Whether the descriptor exists or is new, FontName is overwritten with font.getName() and
		// Flags is filled only when absent.
		PDFontDescriptor fd = font.getFontDescriptor();
		if (fd == null) {
			// Create a minimal font descriptor
			COSDictionary fontDescDict = new COSDictionary();
			fontDescDict.setItem(COSName.TYPE, COSName.FONT_DESC);
			fd = new PDFontDescriptor(fontDescDict);

			log.append("Created new FontDescriptor for font: ").append(font.getName()).append("\n");
		}

		// Set the font name in the descriptor
		COSDictionary desc = fd.getCOSObject();
		desc.setName(COSName.FONT_NAME, font.getName());
		// Ensure the Flags are set
		if (!desc.containsKey(COSName.FLAGS)) {
			// Flag value 4 is bit 3 of the PDF Flags field, the Symbolic flag; an existing Flags
			// entry is left untouched.
			int symbolicFlag = 4; // Symbolic flag
			desc.setInt(COSName.FLAGS, symbolicFlag);
		}

        // Take over a FontFile stream from the font dictionary if present
        COSBase fontFileBase = font.getCOSObject().getDictionaryObject(COSName.FONT_FILE);
        
			// A FontFile entry on the font dictionary itself is moved into the descriptor only
			// when it resolves to a stream.
			if (fontFileBase instanceof COSStream) {
				// Wrap the COSStream into a PDStream
				PDStream fontFileStream = new PDStream((COSStream) fontFileBase);
				fd.setFontFile(fontFileStream);
			}
        // If still missing, copy the FontFile entry from the font dictionary as is
        if (fd.getFontFile() == null && font.getCOSObject().getDictionaryObject(COSName.FONT_FILE)!=null ) {
            // When FontFile is a non-stream object, the unresolved value is copied into the
            // descriptor dictionary without wrapping.
            desc.setItem(COSName.FONT_FILE, font.getCOSObject().getDictionaryObject(COSName.FONT_FILE));
        }
	}

	/**
	 * Fix the CIDSet for a Type0 font (CID-keyed).
	 */
	private void fixCIDSet(PDDocument document, PDType0Font font) throws Exception {
		// Get all used CIDs
		Set<Integer> usedCIDs = getUsedCIDs(document, font);
		// With no codes found, the existing CIDSet, if any, is left as it is.
		if (usedCIDs.isEmpty()) {
			log.append("No used CIDs found for font: ").append(font.getName()).append("\n");
			return;
		}

		// Create the CIDSet bitstream
		int maxCID = Collections.max(usedCIDs);
		// Bit n set means CID n is used; for CIDs {1, 3} the set is 0101 in index order.
		BitSet cidSet = new BitSet(maxCID + 1);
		for (int cid : usedCIDs) {
			cidSet.set(cid);
		}

		// Convert to byte array, most significant bit first
		byte[] cidSetBytes = toByteArray(cidSet);

		// Create and set the new CIDSet stream
		PDStream cidSetStream = new PDStream(document, new ByteArrayInputStream(cidSetBytes), COSName.FLATE_DECODE);
		PDFontDescriptor fd = font.getFontDescriptor();
		// The CIDSet entry is replaced outright, so CIDs used only outside the scanned page
		// content are not marked.
		fd.getCOSObject().setItem(COSName.CID_SET, cidSetStream);

		log.append("Fixed CIDSet for font: ").append(font.getName()).append("\n");
	}

	/**
	 * Big-endian join of length bytes; bytes 0x01 0x2C with length 2 give 0x012C = 300.
	 */
	private int getCodeFromArray(byte[] data, int offset, int length) {
		int code = 0;
		for (int i = 0; i < length; i++) {
			code <<= 8;
			code |= data[offset + i] & 0xFF;
		}
		return code;
	}

	/**
	 * Returns the length of the first codespace range, in list order, whose length fits in the
	 * remaining bytes and matches them.
	 */
	private int getCharCodeLength(byte[] data, int offset, List<CodespaceRange> codespaceRanges) {
		for (CodespaceRange range : codespaceRanges) {
			int codeLength = range.getCodeLength();
			if (codeLength + offset <= data.length) {
				byte[] codeBytes = new byte[codeLength];
				System.arraycopy(data, offset, codeBytes, 0, codeLength);
				if (range.matches(codeBytes)) {
					return codeLength;
				}
			}
		}
		// Zero signals that no range matched, which makes the caller stop decoding the string.
		return 0;
	}

	/**
	 * Reads CMap's private codespaceRanges field by reflection, so a CMap without a field of that
	 * name throws NoSuchFieldException.
	 */
	public static List<CodespaceRange> getPrivateCodespaceRanges(CMap cmap) throws Exception {
		Field field = CMap.class.getDeclaredField("codespaceRanges");
		field.setAccessible(true);
		return (List<CodespaceRange>) field.get(cmap);
	}

	private void extractUsedCIDs(PDType0Font font, COSString cosString, Set<Integer> usedCIDs) throws Exception {
		byte[] bytes = cosString.getBytes();
		CMap cMap = font.getCMap();
		List<CodespaceRange> codespaceRanges = getPrivateCodespaceRanges(cMap);

		int offset = 0;
		// Each step consumes exactly one code of the length its codespace range dictates, so mixed
		// one- and two-byte codes decode correctly.
		while (offset < bytes.length) {
			int charCodeLength = getCharCodeLength(bytes, offset, codespaceRanges);
			// Stopping here keeps the CIDs of codes decoded so far but drops every byte after the
			// first unmatched one.
			if (charCodeLength == 0) {
				// Invalid code point; break out of the loop
				break;
			}

			int code = getCodeFromArray(bytes, offset, charCodeLength);
			int cid = font.codeToCID(code);
			usedCIDs.add(cid);

			offset += charCodeLength;
		}
	}

	/**
	 * Get the list of used CIDs for a Type0 font.
	 */
	private Set<Integer> getUsedCIDs(PDDocument document, PDType0Font font) throws Exception {
		// Duplicates collapse in the set, so each CID is counted once however often it is drawn.
		Set<Integer> usedCIDs = new HashSet<>();
		for (PDPage page : document.getPages()) {
			PDResources resources = page.getResources();
			if (resources == null) {
				continue;
			}

			// Parse the content stream of the page
			PDFStreamParser parser = new PDFStreamParser(page);
			parser.parse();
			List<Object> tokens = parser.getTokens();

			// Reset per page because each page resolves font names through its own resources; text
			// before the first Tf on a page is ignored.
			PDFont currentFont = null;

			for (int i = 0; i < tokens.size(); i++) {
				Object token = tokens.get(i);

				if (token instanceof Operator) {
					Operator op = (Operator) token;
					String opName = op.getName();

					// Operands come just before the operator, as in /F1 12 Tf, so the font name is
					// two tokens back.
					if ("Tf".equals(opName)) {
						// The font resource name is at tokens.get(i - 2)
						COSName fontResourceName = (COSName) tokens.get(i - 2);
						currentFont = resources.getFont(fontResourceName);
					} else if ("Tj".equals(opName) || "TJ".equals(opName)) {
						// Matches by equals on the PDFont object, so only text set in this exact
						// font contributes.
						if (currentFont != null && currentFont.equals(font)) {
							// Get the preceding operand(s)
							Object previousToken = tokens.get(i - 1);

							// Tj takes one string; TJ takes an array whose numbers are kerning
							// offsets and are skipped.
							if (previousToken instanceof COSString) {
								COSString cosString = (COSString) previousToken;
								extractUsedCIDs(font, cosString, usedCIDs);
							} else if (previousToken instanceof COSArray) {
								COSArray array = (COSArray) previousToken;
								for (COSBase element : array) {
									if (element instanceof COSString) {
										COSString cosString = (COSString) element;
										extractUsedCIDs(font, cosString, usedCIDs);
									}
								}
							}
						}
					}
				}
			}
		}
		return usedCIDs;
	}

	/**
	 * Synchronize the font widths for the font.
	 */
	private void synchronizeFontWidths(PDFont font, PDDocument document) throws IOException {
	    // Map to store glyph IDs and their widths
	    Map<Integer, Float> glyphIdToWidthMap = new TreeMap<>();

	    // Collect all used glyphs in the document
	    Set<Integer> usedGlyphs = getUsedGlyphsInDocument(font, document);

	    // TreeMap keeps the keys ascending, so the width builders see ordered input.
	    for (Integer glyphId : usedGlyphs) {
	        float width = font.getWidthFromFont(glyphId);
	        glyphIdToWidthMap.put(glyphId, width);
	    }

	    // The new array replaces the existing W or Widths entry, so glyphs not found in the page
	    // content lose their stored widths.
	    if (font instanceof PDType0Font) {
	        PDCIDFont descendantFont = ((PDType0Font) font).getDescendantFont();
	        // Build the compressed 'W' array
	        COSArray wArray = buildWArrayForCIDFont(glyphIdToWidthMap);
	        // W lives on the descendant CIDFont dictionary, not on the Type0 wrapper.
	        descendantFont.getCOSObject().setItem(COSName.W, wArray);
	    } else if (font instanceof PDTrueTypeFont || font instanceof PDType1Font) {
	        // Build the 'Widths' array for simple fonts
	        COSArray widthsArray = buildWidthsArray(glyphIdToWidthMap);
	        font.getCOSObject().setItem(COSName.WIDTHS, widthsArray);
	    }

	    log.append("Synchronized font widths for font: ").append(font.getName()).append("\n");
	}
	
	/**
	 * Build the compressed 'W' array for a CID font.
	 */
	private COSArray buildWArrayForCIDFont(Map<Integer, Float> glyphIdToWidthMap) {
	    // Runs of consecutive IDs with equal width collapse into one entry; widths {3:500, 4:500,
	    // 5:500, 7:250} give [3 5 500.0 7 7 250.0].
	    COSArray wArray = new COSArray();

	    // Sort the glyph IDs
	    List<Integer> sortedGlyphIds = new ArrayList<>(glyphIdToWidthMap.keySet());
	    Collections.sort(sortedGlyphIds);

	    // -1 marks that no range is open yet, which is safe because IDs taken from the font are
	    // non-negative.
	    int rangeStart = -1;
	    int rangeEnd = -1;
	    List<Float> rangeWidths = new ArrayList<>();

	    for (int i = 0; i < sortedGlyphIds.size(); i++) {
	        int currentGlyphId = sortedGlyphIds.get(i);
	        float currentWidth = glyphIdToWidthMap.get(currentGlyphId);

	        // The sort order is what makes the rangeEnd + 1 test detect consecutive IDs.
	        if (rangeStart == -1) {
	            rangeStart = currentGlyphId;
	            rangeEnd = currentGlyphId;
	            rangeWidths.add(currentWidth);
	        } else if (currentGlyphId == rangeEnd + 1 && currentWidth == rangeWidths.get(rangeWidths.size() - 1)) {
	            // Continue the current range
	            rangeEnd = currentGlyphId;
	        } else {
	            // Write the current range to the 'W' array
	            appendWidthEntry(wArray, rangeStart, rangeEnd, rangeWidths);

	            // Start a new range
	            rangeStart = currentGlyphId;
	            rangeEnd = currentGlyphId;
	            rangeWidths.clear();
	            rangeWidths.add(currentWidth);
	        }
	    }

	    // Write the last range
	    if (rangeStart != -1) {
	        // The final open range is written here because the loop only flushes a range when a
	        // new one starts.
	        appendWidthEntry(wArray, rangeStart, rangeEnd, rangeWidths);
	    }

	    return wArray;
	}
	
	/**
	 * Build the 'Widths' array for a simple font.
	 */
	private COSArray buildWidthsArray(Map<Integer, Float> glyphIdToWidthMap) {
	    // Fills every ID from the lowest to the highest with a width; keys {65:600, 67:500} give
	    // [600.0 0 500.0], with the first entry standing for 65.
	    COSArray widthsArray = new COSArray();

	    // An empty map makes Collections.min throw NoSuchElementException.
	    int firstGlyphId = Collections.min(glyphIdToWidthMap.keySet());
	    int lastGlyphId = Collections.max(glyphIdToWidthMap.keySet());

	    for (int glyphId = firstGlyphId; glyphId <= lastGlyphId; glyphId++) {
	        if (glyphIdToWidthMap.containsKey(glyphId)) {
	            widthsArray.add(new COSFloat(glyphIdToWidthMap.get(glyphId)));
	        } else {
	            // Missing glyphs get a width of 0
	            widthsArray.add(COSInteger.get(0));
	        }
	    }

	    return widthsArray;
	}
	
	/**
	 * Get all used glyphs in the document for the given font.
	 */
	private Set<Integer> getUsedGlyphsInDocument(PDFont font, PDDocument document) throws IOException {
	    // Walks the page content the same way as getUsedCIDs, but collects glyph IDs instead of
	    // CIDs.
	    Set<Integer> usedGlyphs = new HashSet<>();

	    for (PDPage page : document.getPages()) {
	        PDResources resources = page.getResources();
	        if (resources == null) {
	            continue;
	        }

	        // Parse the content stream of the page
	        PDFStreamParser parser = new PDFStreamParser(page);
	        parser.parse();
	        List<Object> tokens = parser.getTokens();

	        PDFont currentFont = null;

	        for (int i = 0; i < tokens.size(); i++) {
	            Object token = tokens.get(i);

	            if (token instanceof Operator) {
	                Operator operator = (Operator) token;
	                String operatorName = operator.getName();

	                // As in getUsedCIDs, the font resource name is the operand two tokens before
	                // Tf.
	                if ("Tf".equals(operatorName)) {
	                    COSName fontName = (COSName) tokens.get(i - 2);
	                    currentFont = resources.getFont(fontName);
	                }

	                if (operatorName.equals("Tj") || operatorName.equals("TJ")) {
	                    if (currentFont != null && currentFont.equals(font)) {
	                        // Get the preceding operand(s)
	                        Object previousToken = tokens.get(i - 1);

	                        if (previousToken instanceof COSString) {
	                            COSString cosString = (COSString) previousToken;
	                            extractGlyphsFromString(currentFont, cosString, usedGlyphs);
	                        }
	                        if (previousToken instanceof COSArray) {
	                            COSArray array = (COSArray) previousToken;
	                            for (COSBase element : array) {
	                                if (element instanceof COSString) {
	                                    COSString cosString = (COSString) element;
	                                    extractGlyphsFromString(currentFont, cosString, usedGlyphs);
	                                }
	                            }
	                        }
	                    }
	                }
	            }
	        }
	    }
	    return usedGlyphs;
	}
	
	/**
	 * Type0 strings are read as fixed two-byte codes, so bytes 0x00 0x41 become code 65 and then
	 * its glyph ID.
	 */
	private void extractGlyphsFromString(PDFont font, COSString cosString, Set<Integer> usedGlyphs) throws IOException {
	    byte[] stringBytes = cosString.getBytes();
	    int offset = 0;

	    while (offset < stringBytes.length) {
	        if (font instanceof PDType0Font) {
	            PDType0Font type0Font = (PDType0Font) font;
	            int code;
	            // An odd trailing byte is dropped, because a code needs two bytes here.
	            if (offset + 1 < stringBytes.length) {
	                code = ((stringBytes[offset] & 0xFF) << 8) | (stringBytes[offset + 1] & 0xFF);
	                offset += 2;
	            } else {
	                break; // Not enough bytes left
	            }

	            int gid = type0Font.codeToGID(code);
	            usedGlyphs.add(gid);
	        } else if (font instanceof PDTrueTypeFont || font instanceof PDType1Font) {
	            // Simple fonts use one byte per code: TrueType codes are mapped through codeToGID,
	            // while Type1 codes are stored as they are.
	            int code = stringBytes[offset] & 0xFF;
	            offset += 1;
	            if (font instanceof PDTrueTypeFont) {
	                PDTrueTypeFont trueTypeFont = (PDTrueTypeFont) font;
	                int gid = trueTypeFont.codeToGID(code);
	                usedGlyphs.add(gid);
	            } else if (font instanceof PDType1Font) {
	                // For Type1 fonts the character code is used directly
	                usedGlyphs.add(code);
	            }
	        } else {
	            // An unexpected font type aborts the page scan with this IOException, which
	            // reaches fixFontsInDocument's catch.
	            throw new IOException("Unsupported font type: " + font.getClass().getSimpleName());
	        }
	    }
	}

	/**
	 * Collects CIDs (Type0 fonts) or character codes (simple fonts) from string bytes.
	 */
	private void processFontGlyphsOrCIDs(PDFont font, byte[] stringBytes, Set<Integer> usedCIDsOrGlyphs) throws IOException {
	    // Type0 codes are stored as CIDs and simple-font codes as raw bytes, so the set's meaning
	    // depends on the font type.
	    if (font instanceof PDType0Font) {
	        PDType0Font type0Font = (PDType0Font) font;
	        // Needs an even byte count; an odd length makes the read of j + 1 throw
	        // ArrayIndexOutOfBoundsException.
	        for (int j = 0; j < stringBytes.length; j += 2) {
	            int code = ((stringBytes[j] & 0xFF) << 8) | (stringBytes[j + 1] & 0xFF);
	            int cid = type0Font.codeToCID(code);
	            usedCIDsOrGlyphs.add(cid);
	        }
	    } else if (font instanceof PDTrueTypeFont || font instanceof PDType1Font) {
	        for (int j = 0; j < stringBytes.length; j++) {
	            int code = stringBytes[j] & 0xFF;
	            usedCIDsOrGlyphs.add(code);
	        }
	    }
	}
	
	/**
	 * Probes all 65,536 two-byte codes, so the cost is fixed no matter how many codes the CMap
	 * maps.
	 */
	private Set<Integer> getAllCharacterCodes(PDType0Font font) throws IOException {
	    Set<Integer> characterCodes = new HashSet<>();

	    // Assuming a 2-byte encoding
	    for (int code = 0; code <= 0xFFFF; code++) {
	        try {
	            int cid = font.codeToCID(code);
	            // Codes mapping to CID 0 are left out along with codes that raise
	            // IllegalArgumentException.
	            if (cid > 0) { // CID 0 is the '.notdef' glyph
	                characterCodes.add(code);
	            }
	        } catch (IllegalArgumentException e) {
	            // If codeToCID throws an exception, this code is not mapped to a valid CID
	            continue;
	        }
	    }

	    return characterCodes;
	}

	/**
	 * Helper method to append a width entry to the 'W' array.
	 */
	private void appendWidthEntry(COSArray wArray, int rangeStart, int rangeEnd, List<Float> rangeWidths) {
	    wArray.add(COSInteger.get(rangeStart));
	    // One width gives the form "first last width"; several give "first [w1 w2 ...]", one width
	    // per consecutive CID from first.
	    if (rangeWidths.size() == 1) {
	        // Single width for the range
	        wArray.add(COSInteger.get(rangeEnd));
	        wArray.add(new COSFloat(rangeWidths.get(0)));
	    } else {
	        // Individual widths for each CID
	        COSArray widthsArray = new COSArray();
	        for (Float width : rangeWidths) {
	            widthsArray.add(new COSFloat(width));
	        }
	        wArray.add(widthsArray);
	    }
	}

	/**
	 * Rename the font if necessary to remove subset prefixes.
	 */
	private void renameFont(PDFont font, PDDocument document) throws IOException {
		String originalFontName = font.getName();
		// Removes exactly six uppercase ASCII letters and a plus sign at the start, so
		// "ABCDEF+Arial" becomes "Arial" while "ABC+Arial" is kept.
		String newFontName = originalFontName.replaceAll("^[A-Z]{6}\\+", "");
		if (!newFontName.equals(originalFontName)) {
			log.append("Renaming font: ").append(originalFontName).append(" to ").append(newFontName).append("\n");
			// BaseFont and the descriptor's FontName are both updated so the two names stay equal.
			font.getCOSObject().setName(COSName.BASE_FONT, newFontName);
			PDFontDescriptor fd = font.getFontDescriptor();
			if (fd != null) {
				fd.setFontName(newFontName);
			}

			// Update the font reference in the page resources
			for (PDPage page : document.getPages()) {
				// Every page whose resources hold this font has it put back under the same
				// resource name, so content streams need no change.
				PDResources resources = page.getResources();
				if (resources == null) {
					continue;
				}
				for (COSName fontName : resources.getFontNames()) {
					if (font.equals(resources.getFont(fontName))) {
						resources.put(fontName, font);
					}
				}
			}
		}
	}

	/**
	 * Get the log of the processing.
	 */
	public String getLog() {
		// Same accumulated text that fixFontsInDocument returns, including all earlier runs on
		// this instance.
		return log.toString();
	}

	/**
	 * Convert a BitSet into a byte array.
	 */
	private byte[] toByteArray(BitSet bits) {
		// BitSet.length is the highest set bit plus one, rounded up to whole bytes; bits {0, 9}
		// give 2 bytes.
		byte[] bytes = new byte[(bits.length() + 7) / 8];
		for (int i = 0; i < bits.length(); i++) {
			if (bits.get(i)) {
				// Most significant bit first: bit 0 sets 0x80 in byte 0 and bit 9 sets 0x40 in
				// byte 1, giving [0x80, 0x40].
				bytes[i / 8] |= 0b10000000 >>> (i % 8);
			}
		}
		return bytes;
	}
}
