/*
 * Renders a string into a Panel's rectangle on GameCanvas's back buffer, paging through it and
 * blocking after each page until a soft key is pressed. drawText delegates to renderText, and mode
 * selects the backdrop painted before each page. The static panelImage and cornerImage are drawn
 * only when they are set. The return value reports which soft key closed the final page.
 */
import javax.microedition.lcdui.Image;

public final class TextRenderer {
    /**
     * Reused across calls, grown when a text is longer, and never shrunk.
     */
    private char[] textBuffer = new char[200];

    public static Image panelImage = null;
    public static Image cornerImage = null;

    private GameCanvas screen;

    public TextRenderer(GameCanvas renderer) {
        this.screen = renderer;
    }

    /**
     * Returns true when the right soft key closed the last page. An empty text returns the current
     * key state at once without drawing.
     */
    public final boolean drawText(Panel panel, String text, int mode) {
        return renderText(panel, text, mode);
    }

    // Draws the text page by page and waits for a soft key after each page.
    // Control characters: '|' new line, '<' back to the left edge, '>' right-align the rest,
    // '_' jump to the bottom line, 'R', 'G', 'B', 'Y', 'W' change the text colour.
    private boolean renderText(Panel panel, String text, int mode) {
        int panelX = panel.x;
        int panelY = panel.y;
        int panelWidth = panel.width;
        int panelHeight = panel.height;

        // Copies into the buffer, which grows for a text longer than it.
        if (text.length() > textBuffer.length) {
            textBuffer = new char[text.length()];
        }
        text.getChars(0, text.length(), textBuffer, 0);

        int textOffset = 0;
        int wordWidth = 0;
        int padding = 3;

        int position = 0;
        // The first character's width serves as the right-edge reserve until a printed character
        // replaces it. An empty text still reads slot 0, which exists because the buffer never
        // holds fewer than 200 chars.
        int glyphWidth = GameCanvas.bufferGraphics.getFont().charWidth(textBuffer[0]);
        int lineHeight = GameCanvas.bufferGraphics.getFont().getHeight();

        while (position < text.length()) {
            int lineX, lineY;

            // Modes 0 and 1 repaint the whole screen for each page. Mode 2 fills only the panel
            // and also sets the line height to 16 and the padding to 0 for the rest of the call.
            if (mode == 0) {
                screen.fillBackground(0);

                if (cornerImage != null) {
                    GameCanvas.bufferGraphics.drawImage(cornerImage, 9, 269, 0);
                }
                if (panelImage != null) {
                    GameCanvas.bufferGraphics.drawImage(panelImage, 30, 90, 0);
                }

                GameMain.interfaceSprites.draw(GameCanvas.bufferGraphics, 0, GameCanvas.height);
                GameCanvas.bufferGraphics.setColor(0);
                GameCanvas.bufferGraphics.fillRect(200, 269, 36, 50);

            } else if (mode == 1) {
                GameCanvas.bufferGraphics.setColor(1, 3, 18);
                GameCanvas.bufferGraphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);

                GameMain.uiSprites.play(1, true);

                GameCanvas.bufferGraphics.setColor(0xa5, 0x8e, 0x10);
                GameMain.uiSprites.draw(GameCanvas.bufferGraphics, 0x29, 6);
                GameCanvas.bufferGraphics.drawString("Quests", 0x36, 8, 0);

                GameMain.uiSprites.play(3, true);
                GameMain.uiSprites.draw(GameCanvas.bufferGraphics, 4, 0x2a);

            } else if (mode == 2) {
                if (cornerImage != null) {
                    GameCanvas.bufferGraphics.drawImage(cornerImage, 6, 176, 0);
                }

                GameMain.interfaceSprites.draw(GameCanvas.bufferGraphics, 0, GameCanvas.height);

                if (panelImage != null) {
                    GameCanvas.bufferGraphics.drawImage(panelImage, 0, 174, 0);
                }

                GameCanvas.bufferGraphics.setColor(1, 3, 18);
                GameCanvas.bufferGraphics.fillRect(panelX, panelY, panelWidth, panelHeight);

                lineHeight = 0x10;
                padding = 0;
            }

            lineY = panelY + padding;

            // A new row starts only while a full line height fits above the bottom padding.
            while (lineY < (panelY + panelHeight - padding - lineHeight)) {
                lineX = panelX + padding;

                // A row breaks at any character that would cross the right edge, not at word
                // boundaries, so words can split across rows.
                while (lineX < panelX + panelWidth - padding - glyphWidth && position < text.length()) {
                    char currentChar = textBuffer[position];

                    // '|' moves down inside the same row loop, so the vertical limit is not
                    // checked again until that loop ends, and the outer loop then adds another
                    // line height.
                    if (currentChar == '|') {
                        lineX = panelX + 2;
                        lineY += lineHeight;
                        position++;
                    } else if (currentChar == '<') {
                        lineX = panelX + 2;
                        position++;
                    } else if (currentChar == '>') {
                        // The target x is panelWidth - 2 minus the widths of every remaining
                        // character, control characters included.
                        lineX = panelWidth - 2;
                        for (int i = position + 1; i < text.length(); i++) {
                            lineX -= GameCanvas.bufferGraphics.getFont().charWidth(textBuffer[i]);
                        }
                        position++;
                    } else if (currentChar == '_') {
                        lineY = (panelHeight - 2) - lineHeight;
                        position++;
                    } else if (currentChar == 'R') {
                        // Colour letters print nothing, so these capitals never appear as text.
                        // The colour stays on the panel after the call returns.
                        panel.color = 0xff0000;
                        position++;
                    } else if (currentChar == 'G') {
                        panel.color = 0x00ff00;
                        position++;
                    } else if (currentChar == 'B') {
                        panel.color = 0x0000ff;
                        position++;
                    } else if (currentChar == 'Y') {
                        panel.color = 0xffd000;
                        position++;
                    } else if (currentChar == 'W') {
                        panel.color = 0xffffff;
                        position++;
                    } else {
                        glyphWidth = GameCanvas.bufferGraphics.getFont().charWidth(textBuffer[position]);
                        GameCanvas.bufferGraphics.setColor(panel.color);
                        GameCanvas.bufferGraphics.drawChar(textBuffer[position], lineX, lineY, 0);
                        lineX += glyphWidth;
                        position++;
                    }
                }

                lineY += lineHeight;
            }

            // After each page the frame is shown and key state latched. The loop then re-latches
            // and redraws every 50 ms until either soft key reads pressed.
            screen.flushFrame();
            GameCanvas.latchKeyStates();

            try {
                Thread.sleep(200L);
            } catch (Exception e) {
                e.printStackTrace();
            }

            while (!GameCanvas.isRightSoftKeyPressed() && !GameCanvas.isLeftSoftKeyPressed()) {
                GameCanvas.latchKeyStates();
                screen.flushFrame();

                try {
                    Thread.sleep(50L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Key state is read again here, so the left soft key yields false.
        return GameCanvas.isRightSoftKeyPressed();
    }
}
