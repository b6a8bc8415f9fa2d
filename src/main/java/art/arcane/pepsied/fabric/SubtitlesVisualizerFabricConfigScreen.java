/*
 * Builds an in-game settings screen from the shared config schema: a scrollable sidebar of section
 * buttons, a scrollable grid of field cards for the selected section, and a footer with Defaults,
 * Save and Cancel. Edits go into a GeneratedConfigDraft and reach the client runtime only when
 * Save builds a snapshot and passes it to saveConfig. Each state change (selecting a section,
 * scrolling, dragging a thumb, toggling or cycling a value) updates the index fields and then
 * calls init(), which clears every widget and recomputes all geometry. The draw methods and hit
 * tests read only the geometry that the latest init() left behind.
 */
package art.arcane.pepsied.fabric;

import art.arcane.pepsied.SubtitlesVisualizer;
import art.arcane.pepsied.config.ConfigFieldDefinition;
import art.arcane.pepsied.config.ConfigSchema;
import art.arcane.pepsied.config.ConfigSectionDefinition;
import art.arcane.pepsied.config.ConfigUiText;
import art.arcane.pepsied.config.ConfigValidationException;
import art.arcane.pepsied.config.ConfigValueKind;
import art.arcane.pepsied.config.GeneratedConfigDraft;
import art.arcane.pepsied.model.ConfigSnapshot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class SubtitlesVisualizerFabricConfigScreen extends Screen {
    /**
     * Sizes and gaps in GUI pixels; CARD_HEIGHT fixes the text rows in drawCards (y+6, +22, +34,
     * +46, +56) and puts each action button at y+42.
     */
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_GAP = 6;
    private static final int OUTER_MARGIN = 20;
    private static final int SIDEBAR_WIDTH = 154;
    private static final int PANEL_GAP = 12;
    private static final int SECTION_BUTTON_GAP = 3;
    private static final int CARD_HEIGHT = 72;
    private static final int CARD_GAP = 6;
    private static final int ACTION_BUTTON_WIDTH = 78;
    private static final int SCROLLBAR_WIDTH = 10;
    private static final int SCROLLBAR_MIN_THUMB_HEIGHT = 24;

    /**
     * Screen restored by onClose, whether the user cancels or the save succeeds.
     */
    private final Screen parent;
    /**
     * Holds the edited values; it is also handed to the value-editing screen, so edits made there
     * land in the same draft.
     */
    private final GeneratedConfigDraft draft;
    private final List<ConfigSectionDefinition> sections;

    /**
     * Error text shown above the footer; every edit, reset or section switch clears it.
     */
    private String statusMessage = "";
    /**
     * Rebuilt by layoutContent on each init(); drawCards reads it for card rectangles, hover and
     * tooltips.
     */
    private List<EntryCard> visibleCards = List.of();

    /**
     * Selected section, first section button shown, and first card row shown; init() clamps all
     * three, so callers may set them out of range.
     */
    private int sectionIndex;
    private int sectionScrollIndex;
    private int contentScrollRow;

    /**
     * Geometry below is written by init() and its helpers and read by the draw methods and hit
     * tests, so it is stale until the next init().
     */
    private int sidebarLeft;
    private int sidebarTop;
    private int sidebarListTop;
    private int sidebarListHeight;
    private int sectionVisibleCount;
    private int sectionTrackLeft;
    private int sectionThumbTop;
    private int sectionThumbHeight;

    private int contentLeft;
    private int contentTop;
    private int contentWidth;
    private int contentBodyWidth;
    private int contentCardsTop;
    private int contentVisibleRows;
    private int contentTotalRows;
    private int contentTrackLeft;
    private int contentThumbTop;
    private int contentThumbHeight;

    /**
     * Set when a left click lands on a scrollbar track and cleared on mouse release and by every
     * init().
     */
    private boolean draggingSectionScrollbar;
    private boolean draggingContentScrollbar;
    /**
     * Distance from the thumb's top edge to the point grabbed, so dragging moves the thumb without
     * snapping its top to the cursor.
     */
    private double sectionDragOffset;
    private double contentDragOffset;

    /**
     * Forces alpha to 0xFF on a 24-bit colour, e.g. 0xF3F6FA becomes 0xFFF3F6FA, so text colours
     * draw fully opaque.
     */
    private static int opaque(int rgb) {
        return 0xFF000000 | rgb;
    }

    /**
     * Starts from the running client's config (or defaults), on the first section, both lists
     * scrolled to the top, with no status.
     */
    public SubtitlesVisualizerFabricConfigScreen(Screen parent) {
        this(parent, currentDraft(), 0, 0, 0, "");
    }

    /**
     * Takes the full view state so a screen can be created at any section, scroll position and
     * status message.
     */
    private SubtitlesVisualizerFabricConfigScreen(
        Screen parent,
        GeneratedConfigDraft draft,
        int sectionIndex,
        int sectionScrollIndex,
        int contentScrollRow,
        String statusMessage
    ) {
        super(Component.literal("Subtitles Visualizer Config"));
        this.parent = parent;
        this.draft = draft;
        this.sectionIndex = sectionIndex;
        this.sectionScrollIndex = sectionScrollIndex;
        this.contentScrollRow = contentScrollRow;
        // A null status becomes "" so drawChrome's isEmpty check has a string to test.
        this.statusMessage = statusMessage == null ? "" : statusMessage;
        // The schema's order decides the sidebar order and the "Section n/m" counter.
        this.sections = ConfigSchema.instance().orderedSections();
    }

    /**
     * Called by Screen when it opens or resizes and by every handler here after a state change; it
     * rebuilds everything from the index fields.
     */
    @Override
    protected void init() {
        // Clearing first keeps each rebuild from stacking a second set of buttons on the old ones.
        clearWidgets();
        visibleCards = List.of();
        // Drag flags drop here, so drag code that calls init() must set its flag again afterwards.
        draggingSectionScrollbar = false;
        draggingContentScrollbar = false;
        // With no sections there is nothing to lay out, so no widgets are added.
        if (sections.isEmpty()) {
            return;
        }

        // Example with height 240: footerY = 240 - 20 - 20 = 200 and panelBottom = 190.
        int footerY = height - OUTER_MARGIN - BUTTON_HEIGHT;
        int panelBottom = footerY - 10;
        sidebarLeft = OUTER_MARGIN;
        sidebarTop = 66;
        sidebarListTop = sidebarTop + 24;
        // Continuing the example: list top 90, list height 100, and 100 / 23 gives 4 visible
        // section buttons; at least one always shows.
        sidebarListHeight = Math.max(BUTTON_HEIGHT, panelBottom - sidebarListTop);
        sectionVisibleCount = Math.max(1, sidebarListHeight / (BUTTON_HEIGHT + SECTION_BUTTON_GAP));
        // The sidebar track sits 10 px inside the sidebar's right edge.
        sectionTrackLeft = sidebarLeft + SIDEBAR_WIDTH - SCROLLBAR_WIDTH - 10;

        // Example with width 480: contentLeft 186, contentWidth 274, track at 442, body width
        // max(220, 246) = 246; the body is never narrower than 220.
        contentLeft = sidebarLeft + SIDEBAR_WIDTH + PANEL_GAP;
        contentWidth = width - contentLeft - OUTER_MARGIN;
        contentTop = 42;
        contentTrackLeft = contentLeft + contentWidth - SCROLLBAR_WIDTH - 8;
        contentBodyWidth = Math.max(220, contentTrackLeft - contentLeft - 10);

        // The scroll clamp needs sectionVisibleCount, computed above, because maxSectionScroll
        // depends on it.
        sectionIndex = Math.max(0, Math.min(sectionIndex, sections.size() - 1));
        sectionScrollIndex = clamp(sectionScrollIndex, 0, maxSectionScroll());
        // Thumb metrics come after the clamp so the thumb matches the scroll index in use.
        updateSectionScrollbarMetrics();

        ConfigSectionDefinition activeSection = sections.get(sectionIndex);
        // Wraps the summary at the same width drawChrome uses, so the space reserved here matches
        // the lines drawn there.
        List<FormattedCharSequence> sectionLines = font.split(Component.literal(ConfigUiText.sectionSummary(activeSection)), contentBodyWidth - 24);
        // Title at contentTop, summary from contentTop+24, 9 px per line; two lines give 42 + 48 +
        // 18 = 108.
        contentCardsTop = contentTop + 48 + (sectionLines.size() * 9);
        int availableCardHeight = Math.max(CARD_HEIGHT, panelBottom - contentCardsTop);
        // Adds one gap because the last row has none; 82 px available gives (82 + 6) / 78 = 1 row.
        contentVisibleRows = Math.max(1, (availableCardHeight + CARD_GAP) / (CARD_HEIGHT + CARD_GAP));
        // layoutContent also sets contentTotalRows and clamps contentScrollRow, so it must run
        // after contentVisibleRows is known.
        layoutSectionRail();
        layoutContent(activeSection);
        layoutFooter(footerY);
    }

    /**
     * Returns to the parent without saving; the draft is dropped unless Save ran first.
     */
    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        drawBackdrop(context);
        drawChrome(context);
        Component hoverTooltip = drawCards(context, mouseX, mouseY);
        super.extractRenderState(context, mouseX, mouseY, delta);
        drawScrollbarHandles(context);
        if (hoverTooltip != null) {
            context.setTooltipForNextFrame(font, hoverTooltip, mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean focused) {
        // Only the left button; scrollbar tracks get the click before any widget.
        if (event.button() == 0 && handleScrollbarClick(event.x(), event.y())) {
            return true;
        }
        return super.mouseClicked(event, focused);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any button release ends both drags.
        draggingSectionScrollbar = false;
        draggingContentScrollbar = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        // The thumb's new top is the cursor y minus the grab offset; the flag is set again because
        // a scroll change runs init(), which clears it.
        if (event.button() == 0) {
            if (draggingSectionScrollbar) {
                setSectionScrollFromMouse(event.y() - sectionDragOffset);
                draggingSectionScrollbar = true;
                return true;
            }
            if (draggingContentScrollbar) {
                setContentScrollFromMouse(event.y() - contentDragOffset);
                draggingContentScrollbar = true;
                return true;
            }
        }
        return super.mouseDragged(event, deltaX, deltaY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // A purely horizontal scroll is left unhandled.
        if (verticalAmount == 0.0D) {
            return false;
        }

        // One step per event whatever the wheel magnitude; scrolling up (positive) moves toward
        // the start.
        int delta = verticalAmount > 0.0D ? -1 : 1;
        // The sidebar is checked first, and either area consumes the event only when it can
        // scroll; otherwise it falls through to the content area, then to super.
        if (isInsideSidebar(mouseX, mouseY) && maxSectionScroll() > 0) {
            int newScrollIndex = clamp(sectionScrollIndex + delta, 0, maxSectionScroll());
            // Rebuilds only on a real change, so scrolling past either end does no work.
            if (newScrollIndex != sectionScrollIndex) {
                sectionScrollIndex = newScrollIndex;
                init();
            }
            return true;
        }

        if (isInsideContent(mouseX, mouseY) && maxContentScroll() > 0) {
            int newScrollRow = clamp(contentScrollRow + delta, 0, maxContentScroll());
            if (newScrollRow != contentScrollRow) {
                contentScrollRow = newScrollRow;
                init();
            }
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Adds one button for each visible section starting at sectionScrollIndex, each 23 px below
     * the last.
     */
    private void layoutSectionRail() {
        int visibleStart = clamp(sectionScrollIndex, 0, Math.max(0, sections.size() - 1));
        int visibleEnd = Math.min(sections.size(), visibleStart + sectionVisibleCount);
        int y = sidebarListTop;
        for (int index = visibleStart; index < visibleEnd; index++) {
            ConfigSectionDefinition section = sections.get(index);
            int targetIndex = index;
            // Selecting a section resets content scroll and status, scrolls the rail so the choice
            // stays on screen, then rebuilds.
            Button button = Button.builder(Component.literal(section.displayName()), ignored -> {
                this.sectionIndex = targetIndex;
                this.contentScrollRow = 0;
                this.statusMessage = "";
                ensureSelectedSectionVisible();
                init();
            }).bounds(sidebarLeft + 10, y, SIDEBAR_WIDTH - 20 - SCROLLBAR_WIDTH - 8, BUTTON_HEIGHT).build();
            // The selected section's button is disabled, which marks it and turns a second click
            // into a no-op.
            button.active = targetIndex != sectionIndex;
            addRenderableWidget(button);
            y += BUTTON_HEIGHT + SECTION_BUTTON_GAP;
        }
    }

    /**
     * Places fields row-major: five fields in two columns give 3 rows, field 4 at row 2 column 0,
     * and the break leaves column 1 of that row empty.
     */
    private void layoutContent(ConfigSectionDefinition activeSection) {
        List<ConfigFieldDefinition> sectionFields = ConfigSchema.instance().fieldsForSection(activeSection.key());
        // Two columns from a body width of 520; with 600 each card is (600 - 6) / 2 = 297 wide.
        int cardsPerRow = contentBodyWidth >= 520 ? 2 : 1;
        int cardWidth = cardsPerRow == 2 ? (contentBodyWidth - CARD_GAP) / 2 : contentBodyWidth;
        // At least one row even with no fields, so the thumb size has a nonzero total.
        contentTotalRows = Math.max(1, (int) Math.ceil(sectionFields.size() / (double) cardsPerRow));
        // The clamp comes after the row count is known, because a section switch or resize can
        // shrink it below the saved scroll row.
        contentScrollRow = clamp(contentScrollRow, 0, maxContentScroll());
        updateContentScrollbarMetrics();
        int startRow = contentScrollRow;
        int endRow = Math.min(contentTotalRows, startRow + contentVisibleRows);
        List<EntryCard> cards = new ArrayList<>();
        for (int row = startRow; row < endRow; row++) {
            for (int column = 0; column < cardsPerRow; column++) {
                int fieldIndex = row * cardsPerRow + column;
                if (fieldIndex >= sectionFields.size()) {
                    break;
                }
                int x = contentLeft + column * (cardWidth + CARD_GAP);
                // Row position is relative to startRow, so the first visible row sits at
                // contentCardsTop.
                int y = contentCardsTop + (row - startRow) * (CARD_HEIGHT + CARD_GAP);
                ConfigFieldDefinition field = sectionFields.get(fieldIndex);
                int buttonWidth = field.kind() == ConfigValueKind.BOOLEAN ? 84 : ACTION_BUTTON_WIDTH;
                // The action button is anchored 10 px in from the card's right and bottom edges.
                int buttonX = x + cardWidth - buttonWidth - 10;
                int buttonY = y + CARD_HEIGHT - BUTTON_HEIGHT - 10;
                // The label is computed at layout time; activateField calls init(), so it is
                // recomputed after a change.
                Button actionButton = Button.builder(Component.literal(actionLabel(field)), ignored -> activateField(field))
                    .bounds(buttonX, buttonY, buttonWidth, BUTTON_HEIGHT)
                    .build();
                addRenderableWidget(actionButton);
                cards.add(new EntryCard(field, x, y, cardWidth, CARD_HEIGHT, actionButton));
            }
        }
        // Copied into an immutable list for drawCards to iterate.
        visibleCards = List.copyOf(cards);
    }

    /**
     * Three 88-px buttons right-aligned in 276 = 3*88 + 2*6 px; the third starts at 188 = 2*(88 +
     * 6).
     */
    private void layoutFooter(int footerY) {
        int actionLeft = width - OUTER_MARGIN - 276;
        addRenderableWidget(Button.builder(Component.literal("Defaults"), ignored -> {
            // Resets only the draft; nothing is stored until Save.
            draft.resetToDefaults();
            statusMessage = "";
            contentScrollRow = 0;
            init();
        }).bounds(actionLeft, footerY, 88, BUTTON_HEIGHT).build());
        addRenderableWidget(Button.builder(Component.literal("Save"), ignored -> saveAndClose())
            .bounds(actionLeft + 88 + BUTTON_GAP, footerY, 88, BUTTON_HEIGHT).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), ignored -> onClose())
            .bounds(actionLeft + 188, footerY, 88, BUTTON_HEIGHT).build());
    }

    /**
     * Fields that use a text field open SubtitlesVisualizerFabricValueScreen with this screen and
     * the shared draft; other kinds change in place.
     */
    private void activateField(ConfigFieldDefinition field) {
        if (field.usesTextField()) {
            if (minecraft != null) {
                minecraft.setScreen(new SubtitlesVisualizerFabricValueScreen(this, draft, field));
            }
            return;
        }
        if (field.kind() == ConfigValueKind.BOOLEAN) {
            draft.toggle(field);
        } else {
            draft.cycle(field);
        }
        statusMessage = "";
        // Rebuilds so the button label and value preview show the new value.
        init();
    }

    private void drawBackdrop(GuiGraphicsExtractor context) {
        int panelBottom = height - OUTER_MARGIN - 10;
        int frameLeft = 12;
        int frameTop = 12;
        int frameRight = width - OUTER_MARGIN + 8;
        int frameBottom = panelBottom + 8;

        // Colours are ARGB; the high byte sets transparency, so the outer frame and panels are
        // translucent while the header strips are opaque.
        context.fill(frameLeft, frameTop, frameRight, frameBottom, 0xAA10141A);
        context.fill(sidebarLeft, OUTER_MARGIN, sidebarLeft + SIDEBAR_WIDTH, panelBottom, 0xCC1A2028);
        context.fill(contentLeft, OUTER_MARGIN, contentLeft + contentWidth, panelBottom, 0xCC131920);
        context.fill(sidebarLeft, OUTER_MARGIN, sidebarLeft + SIDEBAR_WIDTH, 40, 0xFF293445);
        context.fill(contentLeft, OUTER_MARGIN, contentLeft + contentWidth, 40, 0xFF293445);

        // Track backgrounds extend 2 px past the thumb on each side; the content track is as tall
        // as the visible card rows.
        context.fill(sectionTrackLeft - 2, sidebarListTop, sectionTrackLeft + SCROLLBAR_WIDTH + 2, sidebarListTop + sidebarListHeight, 0x66273340);
        context.fill(contentTrackLeft - 2, contentCardsTop, contentTrackLeft + SCROLLBAR_WIDTH + 2, contentCardsTop + (contentVisibleRows * (CARD_HEIGHT + CARD_GAP)) - CARD_GAP, 0x66273340);
    }

    private void drawChrome(GuiGraphicsExtractor context) {
        // Text positions are fixed offsets from the layout fields init() set.
        context.text(font, Component.literal("Subtitles Visualizer"), sidebarLeft + 10, 26, opaque(0xF3F6FA), true);
        context.text(font, Component.literal("Sections"), sidebarLeft + 10, sidebarTop + 6, opaque(0x9FB2C7), true);
        ConfigSectionDefinition activeSection = sections.get(sectionIndex);
        context.text(font, Component.literal(activeSection.displayName()), contentLeft + 12, contentTop, opaque(0xF3F6FA), true);
        context.text(font, Component.literal("Client settings generated from the shared schema"), contentLeft + 12, contentTop + 14, opaque(0x91A3B7), true);
        // The counter is 1-based: the first section shows "Section 1/n".
        context.text(font, Component.literal("Section " + (sectionIndex + 1) + "/" + sections.size()), contentLeft + contentBodyWidth - 90, contentTop, opaque(0x7FC7FF), true);
        int descriptionY = contentTop + 24;
        // The summary is split again at the same width as in init(), so it fills exactly the
        // reserved lines.
        for (FormattedCharSequence line : font.split(Component.literal(ConfigUiText.sectionSummary(activeSection)), contentBodyWidth - 24)) {
            context.text(font, line, contentLeft + 12, descriptionY, opaque(0xC3CDD7), false);
            descriptionY += 9;
        }
        if (!statusMessage.isEmpty()) {
            // The status line sits 16 px above the footer buttons.
            int statusY = height - OUTER_MARGIN - BUTTON_HEIGHT - 16;
            context.text(font, Component.literal(statusMessage), contentLeft, statusY, opaque(0xFF9A8A), true);
        }
    }

    /**
     * Draws every visible card and returns a tooltip only for a truncated description or detail
     * line under the cursor; the caller queues it after the widgets.
     */
    private Component drawCards(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        Component hoverTooltip = null;
        for (EntryCard card : visibleCards) {
            // Hover bounds are inclusive on all four edges.
            boolean hovered = mouseX >= card.x()
                && mouseX <= card.x() + card.width()
                && mouseY >= card.y()
                && mouseY <= card.y() + card.height();
            int background = hovered ? 0xDD283241 : 0xCC202833;
            context.fill(card.x(), card.y(), card.x() + card.width(), card.y() + card.height(), background);
            context.fill(card.x(), card.y(), card.x() + card.width(), card.y() + 16, 0xFF324154);
            // Dark box behind the field-type label drawn at y+22.
            context.fill(card.x() + 8, card.y() + 20, card.x() + 72, card.y() + 30, 0xAA16222E);

            ConfigFieldDefinition field = card.field();
            String valuePreview = ConfigUiText.valuePreview(field, draft.rawValue(field));
            String description = ConfigUiText.fieldDescription(field);
            String detail = ConfigUiText.defaultSummary(field);
            int textLeft = card.x() + 10;
            int actionLeft = card.button().getX() - 10;
            // The text lane runs from the card's text start to 10 px left of its button, and is at
            // least 80 px wide.
            int secondaryTextWidth = Math.max(80, actionLeft - textLeft);
            String descriptionPreview = abbreviate(description, secondaryTextWidth);
            String detailPreview = abbreviate(detail, secondaryTextWidth);
            // Truncation is detected by comparing the shortened text with the original.
            boolean descriptionTruncated = !descriptionPreview.equals(description);
            boolean detailTruncated = !detailPreview.equals(detail);
            context.text(font, Component.literal(field.displayName()), textLeft, card.y() + 6, opaque(0xF4F7FA), true);
            context.text(font, Component.literal(ConfigUiText.fieldTypeLabel(field)), card.x() + 14, card.y() + 22, opaque(0x7FD2FF), true);
            context.text(font, Component.literal(valuePreview), textLeft, card.y() + 34, opaque(0xF0C36D), true);
            context.text(font, Component.literal(descriptionPreview), textLeft, card.y() + 46, opaque(0xC4CDD7), false);
            context.text(font, Component.literal(detailPreview), textLeft, card.y() + 56, opaque(0x94A4B6), false);

            boolean insideTextLane = mouseX >= textLeft && mouseX <= actionLeft;
            if (hovered && insideTextLane) {
                // The bands roughly cover the lines drawn at y+46 and y+56; y+54 falls to the
                // description because it is tested first.
                if (descriptionTruncated && mouseY >= card.y() + 44 && mouseY <= card.y() + 54) {
                    hoverTooltip = Component.literal(description);
                } else if (detailTruncated && mouseY >= card.y() + 54 && mouseY <= card.y() + 64) {
                    hoverTooltip = Component.literal(detail);
                }
            }
        }
        return hoverTooltip;
    }

    /**
     * Drawn after the widgets so the thumbs are never covered.
     */
    private void drawScrollbarHandles(GuiGraphicsExtractor context) {
        context.fill(sectionTrackLeft, sectionThumbTop, sectionTrackLeft + SCROLLBAR_WIDTH, sectionThumbTop + sectionThumbHeight, 0xCC7F9BB8);
        context.fill(contentTrackLeft, contentThumbTop, contentTrackLeft + SCROLLBAR_WIDTH, contentThumbTop + contentThumbHeight, 0xCC7F9BB8);
    }

    /**
     * A press on the thumb keeps the grab point; a press elsewhere on the track centres the thumb
     * on the cursor and jumps there. Either way a drag begins, and the flag is set after the jump
     * because that jump may run init(), which clears it.
     */
    private boolean handleScrollbarClick(double mouseX, double mouseY) {
        if (isInsideSectionTrack(mouseX, mouseY)) {
            if (mouseY >= sectionThumbTop && mouseY <= sectionThumbTop + sectionThumbHeight) {
                draggingSectionScrollbar = true;
                sectionDragOffset = mouseY - sectionThumbTop;
            } else {
                sectionDragOffset = sectionThumbHeight / 2.0D;
                setSectionScrollFromMouse(mouseY - sectionDragOffset);
                draggingSectionScrollbar = true;
            }
            return true;
        }
        if (isInsideContentTrack(mouseX, mouseY)) {
            if (mouseY >= contentThumbTop && mouseY <= contentThumbTop + contentThumbHeight) {
                draggingContentScrollbar = true;
                contentDragOffset = mouseY - contentThumbTop;
            } else {
                contentDragOffset = contentThumbHeight / 2.0D;
                setContentScrollFromMouse(mouseY - contentDragOffset);
                draggingContentScrollbar = true;
            }
            return true;
        }
        return false;
    }

    /**
     * Scrolls the rail by the least needed: with 4 visible, scroll 0 and section 6 selected, the
     * scroll becomes 6 - 4 + 1 = 3, showing 3 to 6.
     */
    private void ensureSelectedSectionVisible() {
        int maxScroll = maxSectionScroll();
        if (sectionIndex < sectionScrollIndex) {
            sectionScrollIndex = sectionIndex;
        } else if (sectionIndex >= sectionScrollIndex + sectionVisibleCount) {
            sectionScrollIndex = sectionIndex - sectionVisibleCount + 1;
        }
        sectionScrollIndex = clamp(sectionScrollIndex, 0, maxScroll);
    }

    /**
     * Needs sidebarListHeight and sectionScrollIndex from the current init().
     */
    private void updateSectionScrollbarMetrics() {
        int maxScroll = maxSectionScroll();
        sectionThumbHeight = scrollbarThumbHeight(sidebarListHeight, sectionVisibleCount, sections.size());
        sectionThumbTop = scrollbarThumbTop(sidebarListTop, sidebarListHeight, sectionThumbHeight, sectionScrollIndex, maxScroll);
    }

    private void updateContentScrollbarMetrics() {
        // Track height is rows * 78 - 6, one row giving 72, which matches the backdrop and the hit
        // tests.
        int trackHeight = (contentVisibleRows * (CARD_HEIGHT + CARD_GAP)) - CARD_GAP;
        int totalRows = Math.max(1, contentTotalRows);
        contentThumbHeight = scrollbarThumbHeight(trackHeight, contentVisibleRows, totalRows);
        contentThumbTop = scrollbarThumbTop(contentCardsTop, trackHeight, contentThumbHeight, contentScrollRow, maxContentScroll());
    }

    /**
     * The argument is the screen y where the thumb's top should go; subtracting sidebarListTop
     * gives its place on the track.
     */
    private void setSectionScrollFromMouse(double trackRelativeTop) {
        int maxScroll = maxSectionScroll();
        if (maxScroll <= 0) {
            return;
        }
        // At least 1 so the division below never divides by zero when the thumb fills the track.
        int trackTravel = Math.max(1, sidebarListHeight - sectionThumbHeight);
        double clamped = Math.max(0.0D, Math.min(trackTravel, trackRelativeTop - sidebarListTop));
        // Example: travel 76, maxScroll 3, position 38 gives round(0.5 * 3) = 2.
        int newScrollIndex = clamp((int) Math.round((clamped / trackTravel) * maxScroll), 0, maxScroll);
        if (newScrollIndex != sectionScrollIndex) {
            sectionScrollIndex = newScrollIndex;
            init();
        }
    }

    /**
     * Same mapping as the section scrollbar, using the card track's top and height.
     */
    private void setContentScrollFromMouse(double trackRelativeTop) {
        int maxScroll = maxContentScroll();
        if (maxScroll <= 0) {
            return;
        }
        int trackHeight = (contentVisibleRows * (CARD_HEIGHT + CARD_GAP)) - CARD_GAP;
        int trackTravel = Math.max(1, trackHeight - contentThumbHeight);
        double clamped = Math.max(0.0D, Math.min(trackTravel, trackRelativeTop - contentCardsTop));
        int newScrollRow = clamp((int) Math.round((clamped / trackTravel) * maxScroll), 0, maxScroll);
        if (newScrollRow != contentScrollRow) {
            contentScrollRow = newScrollRow;
            init();
        }
    }

    /**
     * Bounds are inclusive and cover the sidebar's whole width, including its scrollbar.
     */
    private boolean isInsideSidebar(double mouseX, double mouseY) {
        return mouseX >= sidebarLeft
            && mouseX <= sidebarLeft + SIDEBAR_WIDTH
            && mouseY >= sidebarListTop
            && mouseY <= sidebarListTop + sidebarListHeight;
    }

    /**
     * Only the rows that can show count, not the space below the last visible row.
     */
    private boolean isInsideContent(double mouseX, double mouseY) {
        int contentHeight = (contentVisibleRows * (CARD_HEIGHT + CARD_GAP)) - CARD_GAP;
        return mouseX >= contentLeft
            && mouseX <= contentLeft + contentWidth
            && mouseY >= contentCardsTop
            && mouseY <= contentCardsTop + contentHeight;
    }

    private boolean isInsideSectionTrack(double mouseX, double mouseY) {
        return mouseX >= sectionTrackLeft
            && mouseX <= sectionTrackLeft + SCROLLBAR_WIDTH
            && mouseY >= sidebarListTop
            && mouseY <= sidebarListTop + sidebarListHeight;
    }

    private boolean isInsideContentTrack(double mouseX, double mouseY) {
        int contentHeight = (contentVisibleRows * (CARD_HEIGHT + CARD_GAP)) - CARD_GAP;
        return mouseX >= contentTrackLeft
            && mouseX <= contentTrackLeft + SCROLLBAR_WIDTH
            && mouseY >= contentCardsTop
            && mouseY <= contentCardsTop + contentHeight;
    }

    /**
     * Ten sections with 4 visible allow scroll indices 0 to 6.
     */
    private int maxSectionScroll() {
        return Math.max(0, sections.size() - sectionVisibleCount);
    }

    private int maxContentScroll() {
        return Math.max(0, contentTotalRows - contentVisibleRows);
    }

    /**
     * When everything fits, the thumb fills the track; otherwise it is proportional with a 24-px
     * floor: track 100 showing 4 of 10 gives 40.
     */
    private int scrollbarThumbHeight(int trackHeight, int visibleCount, int totalCount) {
        if (totalCount <= 0 || visibleCount >= totalCount) {
            return Math.max(trackHeight, SCROLLBAR_MIN_THUMB_HEIGHT);
        }
        return Math.max(SCROLLBAR_MIN_THUMB_HEIGHT, (int) Math.round(trackHeight * (visibleCount / (double) totalCount)));
    }

    /**
     * Example: track 100, thumb 40, travel 60, scroll 3 of 6 puts the top 30 px down the track.
     */
    private int scrollbarThumbTop(int trackTop, int trackHeight, int thumbHeight, int scrollValue, int maxScroll) {
        if (maxScroll <= 0) {
            return trackTop;
        }
        int travel = Math.max(0, trackHeight - thumbHeight);
        return trackTop + (int) Math.round((scrollValue / (double) maxScroll) * travel);
    }

    /**
     * Boolean labels name the action, not the state: a value parsed as true shows "Turn Off".
     */
    private String actionLabel(ConfigFieldDefinition field) {
        if (field.kind() == ConfigValueKind.BOOLEAN) {
            return Boolean.parseBoolean(draft.rawValue(field)) ? "Turn Off" : "Turn On";
        }
        if (field.kind() == ConfigValueKind.RENDER_MODE) {
            return "Change";
        }
        return ConfigUiText.actionLabel(field);
    }

    /**
     * On a validation error the message is shown and the screen stays open with the draft intact.
     * A missing client runtime raises IllegalStateException through orElseThrow, which is caught
     * along with I/O errors, logged, and reported by a generic message.
     */
    private void saveAndClose() {
        try {
            ConfigSnapshot snapshot = draft.buildSnapshot();
            SubtitlesVisualizer.client()
                .orElseThrow(() -> new IllegalStateException("Client runtime not initialized"))
                .saveConfig(snapshot);
            onClose();
        } catch (ConfigValidationException exception) {
            statusMessage = exception.getMessage();
            init();
        } catch (IOException | IllegalStateException exception) {
            statusMessage = "Unable to save config";
            SubtitlesVisualizer.LOGGER.warn("Failed to save in-game config", exception);
            init();
        }
    }

    /**
     * Falls back to default values when no client runtime is available.
     */
    private static GeneratedConfigDraft currentDraft() {
        ConfigSnapshot snapshot = SubtitlesVisualizer.client()
            .map(client -> client.configSnapshot())
            .orElse(ConfigSnapshot.defaults());
        return new GeneratedConfigDraft(snapshot);
    }

    /**
     * Returns min when max is below min; callers here always pass min 0 and a max of at least 0.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Cuts by character count, not pixels: limit max(12, maxWidth / 6), so 180 px gives the first
     * 27 characters plus "...". A string no longer than the limit is returned whole even if wider
     * than maxWidth.
     */
    private String abbreviate(String value, int maxWidth) {
        if (value.isEmpty() || font.width(value) <= maxWidth) {
            return value;
        }
        int limit = Math.max(12, maxWidth / 6);
        return value.length() > limit ? value.substring(0, limit - 3) + "..." : value;
    }

    /**
     * A card's rectangle plus its action button; drawCards uses the button's x to end the text
     * lane.
     */
    private record EntryCard(ConfigFieldDefinition field, int x, int y, int width, int height, Button button) {
    }
}
