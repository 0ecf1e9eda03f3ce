/*
 * Measures and draws text for six font slots, either with MIDP system fonts or with per-slot
 * bitmap glyph sprites. loadFont must run for a bitmap slot before drawString shows anything; it
 * parses a binary descriptor into metrics, a character list and one Sprite per glyph, sharing
 * glyph arrays between slots that use the same resources. The width and draw methods share one
 * lookup: exact character, then its uppercase form, then a half-width placeholder. Spaces are
 * never looked up and always advance half the nominal width.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class BitmapFontCache {
	private static Sprite[][] glyphs = new Sprite[6][];
	private static char[][] chars = new char[6][];
	private static int[] spacing = new int[6];
	public static int[] widths = new int[6];
	public static int[] heights = new int[6];
	public static int[] baselines = new int[6];
	
	public static void initMetrics() {
		for (int i = 0; i < 6; i++) {
			// fontSettings holds a pair per slot, font index then colour; padding holds a top and
			// bottom pair per font.
			int fontIndex = FontRegistry.fontSettings[i * 2 + 0];
			int padTop = FontRegistry.padding[fontIndex * 2 + 0];
			int padBottom = FontRegistry.padding[fontIndex * 2 + 1];
			heights[i] = FontRegistry.fonts[fontIndex].getHeight() + padBottom + padTop;
			baselines[i] = FontRegistry.fonts[fontIndex].getBaselinePosition() + padBottom;
			widths[i] = FontRegistry.fonts[fontIndex].charWidth('W');
		}
	}
	
	/**
	 * Only slots of type 0 load while bitmap fonts are enabled, and a slot that already has glyphs
	 * is never reloaded.
	 */
	public static void loadFont(int fontSlot) {
		if (!FontRegistry.bitmapFontsEnabled || FontRegistry.fontType[fontSlot] != 0) {
			return;
		}
		
		if (glyphs[fontSlot] != null) {
			return;
		}
		
		try {
			int resourceSlot = FontRegistry.fontSpecs[fontSlot * 2 + 0];
			int spriteId = FontRegistry.fontSpecs[fontSlot * 2 + 1];
			
			// Reuse glyphs already loaded by another slot with the same font resources
			for (int i = 0; i < 6; i++) {
				if (glyphs[i] != null && resourceSlot == FontRegistry.fontSpecs[i * 2 + 0] && spriteId == FontRegistry.fontSpecs[i * 2 + 1]) {
					glyphs[fontSlot] = glyphs[i];
					chars[fontSlot] = chars[i];
					break;
				}
			}
			
			// resourceIds holds a pair per resource slot, the image id first and the descriptor id
			// second.
			int fontResId = FontRegistry.resourceIds[resourceSlot * 2 + 1];
			byte[] fontData = PakResources.loadResourceById(fontResId);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(fontData));
			
			// Header is four signed bytes then an unsigned glyph count; for example height 12 and
			// descender 3 give a baseline of 9. These values overwrite those set by initMetrics
			// for this slot.
			spacing[fontSlot] = in.readByte();
			widths[fontSlot] = in.readByte();
			heights[fontSlot] = in.readByte();
			int descender = in.readByte();
			baselines[fontSlot] = heights[fontSlot] - descender;
			
			int glyphCount = in.read();
			String charStr = in.readUTF();
			
			if (chars[fontSlot] == null) {
				chars[fontSlot] = charStr.toCharArray();
			}
			
			if (glyphs[fontSlot] == null) {
				// After the character string come one layer byte per glyph, then an x,y pair of
				// shorts per glyph, so glyph i sits at positions[2i] and positions[2i+1].
				byte[] layers = new byte[glyphCount];
				short[] positions = new short[glyphCount * 2];
				
				for (int i = 0; i < layers.length; i++) {
					layers[i] = in.readByte();
				}
				
				for (int i = 0; i < layers.length * 2; i++) {
					positions[i] = in.readShort();
				}
				
				boolean hasPalette = in.readByte() == 1;
				int pngResId = FontRegistry.resourceIds[resourceSlot * 2 + 0];
				byte[] pngData = PakResources.loadResourceById(pngResId);
				
				if (hasPalette) {
					// Each palette entry is two ints read into consecutive cells of the array
					// handed to recolorPng.
					int paletteSize = in.readByte();
					int[] palette = new int[paletteSize * 2];
					
					for (int i = 0; i < paletteSize; i++) {
						palette[i * 2 + 0] = in.readInt();
						palette[i * 2 + 1] = in.readInt();
					}
					
					pngData = Sprite.recolorPng(pngData, palette);
				}
				
				Sprite base;
				// A sprite id of -1 means the image is used as is; otherwise that resource is
				// spliced into the PNG first.
				if (spriteId == -1) {
					base = new Sprite(pngData);
				} else {
					byte[] chunkData = PakResources.loadResourceById(spriteId);
					pngData = GameScreen.replaceChunk(pngData, chunkData);
					base = new Sprite(pngData);
				}
				
				Sprite[] sprites = new Sprite[glyphCount];
				
				for (int i = 0; i < sprites.length; i++) {
					byte layer = layers[i];
					short x = positions[i << 1];
					short y = positions[(i << 1) + 1];
					sprites[i] = new Sprite(base, x, y, layer, heights[fontSlot]);
				}
				
				glyphs[fontSlot] = sprites;
			}
			
			in.close();
		} catch (Exception e) {
			return;
		}
	}
	
	private static int indexOfChar(int fontSlot, char c) {
		if (!FontRegistry.bitmapFontsEnabled) {
			return -1;
		}
		
		// Linear scan returning the first matching position, which is also the index into glyphs.
		for (int i = 0; i < chars[fontSlot].length; i++) {
			if (c == chars[fontSlot][i]) {
				return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Unlike stringWidth2, a space is looked up as a glyph here, so it only gets the half-width
	 * fallback when the font has no space glyph.
	 */
	public static int charWidth2(int fontSlot, char c) {
		if (FontRegistry.fontType[fontSlot] == -1) {
			return Font.getDefaultFont().charWidth(c);
		}
		
		if (!FontRegistry.bitmapFontsEnabled || FontRegistry.fontType[fontSlot] != 0) {
			Font font = FontRegistry.fonts[FontRegistry.fontSettings[fontSlot * 2 + 0]];
			return font.charWidth(c);
		}
		
		int glyphIndex = indexOfChar(fontSlot, c);
		
		if (glyphIndex == -1) {
			glyphIndex = findGlyph(c, fontSlot);
		}
		
		if (glyphIndex != -1) {
			return glyphs[fontSlot][glyphIndex].width + spacing[fontSlot];
		}
		
		return widths[fontSlot] >> 1;
	}
	
	public static int stringWidth2(int fontSlot, String line) {
		if (FontRegistry.fontType[fontSlot] == -1) {
			return Font.getDefaultFont().stringWidth(line);
		}
		
		if (!FontRegistry.bitmapFontsEnabled || FontRegistry.fontType[fontSlot] != 0) {
			Font font = FontRegistry.fonts[FontRegistry.fontSettings[fontSlot * 2 + 0]];
			return font.stringWidth(line);
		}
		
		char[] lineChars = line.toCharArray();
		int pos = 0;
		
		for (int i = 0; i < lineChars.length; i++) {
			char c = lineChars[i];
			
			if (c == ' ') {
				pos += widths[fontSlot] >> 1;
			} else {
				int glyphIndex = indexOfChar(fontSlot, c);
				
				if (glyphIndex == -1) {
					glyphIndex = findGlyph(c, fontSlot);
				}
				
				if (glyphIndex != -1) {
					pos += glyphs[fontSlot][glyphIndex].width + spacing[fontSlot];
				} else {
					pos += widths[fontSlot] >> 1;
				}
			}
		}
		
		// Spacing is added after every glyph, so the trailing one is taken off: glyphs 5 and 6
		// wide with spacing 1 give 6 + 7 - 1 = 12.
		return pos - spacing[fontSlot];
	}
	
	public static void drawString(int fontSlot, Graphics g, String line, int x, int y, int anchor) {
		if (!FontRegistry.bitmapFontsEnabled || FontRegistry.fontType[fontSlot] != 0) {
			int fontIndex = FontRegistry.fontSettings[fontSlot * 2 + 0];
			// A default font slot draws with the default font that the width functions measure it by
			Font font = FontRegistry.fontType[fontSlot] == -1 ? Font.getDefaultFont() : FontRegistry.fonts[fontIndex];
			
			// Anchor bits are the MIDP Graphics constants: 1 HCENTER, 8 RIGHT, 32 BOTTOM, 64
			// BASELINE, 2 VCENTER; a 40-pixel line with HCENTER moves left by 20.
			if ((anchor & 1) > 0) {
				x -= font.stringWidth(line) >> 1;
			} else if ((anchor & 8) > 0) {
				x -= font.stringWidth(line);
			}
			
			if ((anchor & 32) > 0) {
				y -= heights[fontSlot];
			}
			
			if ((anchor & 64) > 0) {
				y -= baselines[fontSlot];
			} else if ((anchor & 2) > 0) {
				y -= heights[fontSlot] >> 1;
			}
			
			int color = FontRegistry.fontSettings[fontSlot * 2 + 1];
			
			// A colour of -1 keeps whatever colour the Graphics already has.
			if (color != -1) {
				g.setColor(color);
			}
			
			g.setFont(font);
			// The text is always drawn top-left after the manual anchor shift, pushed down by the
			// font's bottom padding.
			g.drawString(line, x, y + FontRegistry.padding[fontIndex * 2 + 1], Graphics.TOP | Graphics.LEFT);
			return;
		}
		
		if (glyphs[fontSlot] == null) {
			return;
		}
		
		int len = line.length();
		char[] ch = line.toCharArray();
		if ((anchor & 1) > 0) {
			x -= stringWidth2(fontSlot, line) >> 1;
		} else if ((anchor & 8) > 0) {
			x -= stringWidth2(fontSlot, line);
		}
		
		if ((anchor & 32) > 0) {
			y -= heights[fontSlot];
		}
		
		if ((anchor & 64) > 0) {
			y -= baselines[fontSlot];
		} else if ((anchor & 2) > 0) {
			y -= heights[fontSlot] >> 1;
		}
		
		// The caller's clip is saved because each glyph is clipped to its own cell, so
		// neighbouring art in the shared image does not show, and then restored.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		
		for (int i = 0; i < len; i++) {
			char c = ch[i];
			
			if (c == ' ') {
				x += widths[fontSlot] >> 1;
			} else {
				int glyphIndex = indexOfChar(fontSlot, c);
				
				if (glyphIndex == -1) {
					glyphIndex = findGlyph(c, fontSlot);
				}
				
				if (glyphIndex == -1) {
					// Missing glyph: draw a white placeholder box
					g.setColor(16777215);
					g.fillRect(x + 1, y + 1, (widths[fontSlot] >> 1) - 1, heights[fontSlot] - 1);
					x += widths[fontSlot] >> 1;
				} else {
					Sprite glyph = glyphs[fontSlot][glyphIndex];
					g.clipRect(x, y, glyph.width, heights[fontSlot]);
					glyph.drawAligned(g, x, y);
					g.setClip(clipX, clipY, clipW, clipH);
					x += glyph.width + spacing[fontSlot];
				}
			}
		}
	}
	
	/**
	 * Lets text in either case use a glyph set that only holds uppercase letters.
	 */
	private static int findGlyph(char c, int fontSlot) {
		char upper = Character.toUpperCase(c);
		
		if (upper != 191) {
			c = upper;
		}
		
		return indexOfChar(fontSlot, c);
	}
	
	static {
		char[] deferredChars = { '\u00e0', '\u00c0', '\u00e1', '\u00c1', '\u00e2', '\u00c2', '\u00e3', '\u00c3', '\u00e4', '\u00c4', '\u00e8', '\u00c8', '\u00e9', '\u00c9', '\u00ea', '\u00ca', '\u00ec', '\u00cc', '\u00ed', '\u00cd', '\u00ee', '\u00ce', '\u00f2', '\u00d2', '\u00f3', '\u00d3', '\u00f4', '\u00d4', '\u00f5', '\u00d5', '\u00f6', '\u00d6', '\u00f9', '\u00d9', '\u00fa', '\u00da', '\u00fb', '\u00db', '\u00fc', '\u00dc', '\u00e7', '\u00c7', '\u00f1', '\u00d1', '\u010d', '\u010c', '\u0159', '\u0158', '\u016f', '\u016e', '\u017e', '\u017d' };
	}
}
