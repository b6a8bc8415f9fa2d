/*
 * Lets the user edit one field of a config draft on a Minecraft screen, either as a single text
 * value or, for string-set fields, as a list of entries with a search row and clickable suggestion
 * chips. Every widget and layout value is rebuilt by init(). Handlers change state and then call
 * init() at once (scrolling) or set uiDirty so tick() rebuilds on the next tick. Scroll positions
 * are row indices, and the scrollbar thumbs are derived from them. Save checks the raw string with
 * the field's parser and writes it to the draft before returning to the parent screen; Cancel
 * returns without writing.
 */
package art.arcane.pepsied.forge;

import art.arcane.pepsied.config.ConfigFieldDefinition;
import art.arcane.pepsied.config.ConfigListEditorSupport;
import art.arcane.pepsied.config.ConfigListSuggestionCatalog;
import art.arcane.pepsied.config.ConfigSchema;
import art.arcane.pepsied.config.ConfigUiText;
import art.arcane.pepsied.config.ConfigValidationException;
import art.arcane.pepsied.config.ConfigValueKind;
import art.arcane.pepsied.config.GeneratedConfigDraft;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Holds all edits locally in editingValue and selectedValues; the draft changes only through
 * saveValue.
 */
public final class SubtitlesVisualizerForgeValueScreen extends Screen {
    /**
     * Pixel sizes shared by every row, chip and button; row pitch is BUTTON_HEIGHT + BUTTON_GAP =
     * 26.
     */
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_GAP = 6;
    private static final int OUTER_MARGIN = 20;
    private static final int SCROLLBAR_WIDTH = 10;
    private static final int SCROLLBAR_MIN_THUMB_HEIGHT = 24;
    /**
     * Suggestion chips are laid out in up to this many columns, each at least
     * SUGGESTION_MIN_CHIP_WIDTH wide when space allows.
     */
    private static final int SUGGESTION_MAX_COLUMNS = 3;
    private static final int SUGGESTION_MIN_CHIP_WIDTH = 160;
    private static final int REMOVE_BUTTON_WIDTH = 58;
    private static final int ADD_BUTTON_WIDTH = 72;
    private static final int TOGGLE_BUTTON_WIDTH = 120;
    /**
     * Upper bound for the selected-entries list height; MIN_SELECTED_PANEL_HEIGHT is the lower
     * bound it is clamped to when the screen is short.
     */
    private static final int SELECTED_PANEL_HEIGHT = 96;
    /**
     * Space kept between the content and the footer buttons, where the status message line is
     * drawn.
     */
    private static final int FOOTER_RESERVED_HEIGHT = 40;
    private static final int MIN_SELECTED_PANEL_HEIGHT = 30;
    private static final int MIN_SUGGESTION_LIST_HEIGHT = 24;
    private static final int SEARCH_ROW_GAP = 16;
    private static final int SUGGESTION_HEADER_GAP = 18;
    private static final int SUGGESTION_LIST_GAP = 18;

    private final Screen parent;
    private final GeneratedConfigDraft draft;
    private final ConfigFieldDefinition field;
    /**
     * True only for STRING_SET fields; it picks the list editor over the single text box for the
     * whole life of the screen.
     */
    private final boolean listMode;
    /**
     * Working copy of the entries parsed from the draft's raw value; it is serialized back into
     * editingValue after every change.
     */
    private final List<String> selectedValues;
    /**
     * Raw string that Save validates and writes; in list mode it always mirrors selectedValues via
     * syncEditingValueFromSelected.
     */
    private String editingValue;
    /**
     * Kept outside the text box because init() creates a new EditBox each time and restores the
     * text from here.
     */
    private String searchValue = "";
    private boolean humanizeSubtitleKeys;
    private EditBox textField;
    private String statusMessage = "";
    /**
     * Set by button and text callbacks; tick() clears it and calls init(), so the rebuild runs on
     * the next tick instead of inside the callback.
     */
    private boolean uiDirty;

    /**
     * Panel geometry, recomputed on every init() from the current screen size.
     */
    private int panelLeft;
    private int panelTop;
    private int panelWidth;
    private int panelMargin;
    private boolean compactLayout;

    /**
     * Layout of the selected-entries list; selectedScrollRow is the index of the first visible
     * entry.
     */
    private int selectedHeaderTop;
    private int selectedListTop;
    private int selectedListHeight;
    private int selectedTrackLeft;
    private int selectedVisibleRows;
    private int selectedTotalRows;
    private int selectedScrollRow;
    private int selectedThumbTop;
    private int selectedThumbHeight;
    /**
     * While dragging, selectedDragOffset is the distance from the mouse to the thumb top at grab
     * time, so the thumb does not jump under the cursor.
     */
    private boolean draggingSelectedScrollbar;
    private double selectedDragOffset;

    private int searchRowTop;
    private int suggestionHeaderTop;
    private int suggestionListTop;
    private int suggestionListHeight;
    private int suggestionTrackLeft;
    private int suggestionVisibleRows;
    private int suggestionTotalRows;
    private int suggestionScrollRow;
    private int suggestionThumbTop;
    private int suggestionThumbHeight;
    private boolean draggingSuggestionScrollbar;
    private double suggestionDragOffset;

    /**
     * Records of what was laid out in the last init(), used for drawing row labels and for tooltip
     * hit tests.
     */
    private List<SelectedEntryRow> visibleSelectedRows = List.of();
    private List<SuggestionChip> visibleSuggestionChips = List.of();
    /**
     * Suggestions currently shown, already filtered by the text typed.
     */
    private List<String> filteredSuggestions = List.of();

    public SubtitlesVisualizerForgeValueScreen(Screen parent, GeneratedConfigDraft draft, ConfigFieldDefinition field) {
        super(Component.literal("Edit " + field.displayName()));
        this.parent = parent;
        this.draft = draft;
        this.field = field;
        // Only the field kind decides the editing mode.
        this.listMode = field.kind() == ConfigValueKind.STRING_SET;
        this.editingValue = draft.rawValue(field);
        // In scalar mode the list stays empty and unused.
        this.selectedValues = listMode ? new ArrayList<>(ConfigListEditorSupport.parseValues(editingValue)) : new ArrayList<>();
    }

    @Override
    protected void init() {
        // Every widget is discarded and rebuilt here, and drag flags are reset; callers that
        // rebuild during a drag must set their drag flag again afterwards.
        clearWidgets();
        this.visibleSelectedRows = List.of();
        this.visibleSuggestionChips = List.of();
        this.draggingSelectedScrollbar = false;
        this.draggingSuggestionScrollbar = false;
        // Screens 270 px tall or less use tighter margins and the compact offset variants below.
        this.compactLayout = height <= 270;
        this.panelMargin = compactLayout ? 10 : OUTER_MARGIN;
        // Example: width 400, not compact: panelWidth = min(640, 400 - 40) = 360 and panelLeft =
        // (400 - 360) / 2 = 20.
        this.panelWidth = Math.min(640, width - panelMargin * 2);
        this.panelLeft = (width - panelWidth) / 2;
        this.panelTop = panelMargin;

        if (listMode) {
            initListEditor();
        } else {
            initScalarEditor();
        }
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Applies a deferred rebuild requested by a callback during the previous tick.
        if (uiDirty) {
            uiDirty = false;
            init();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        drawBackdrop(graphics);
        drawHeader(graphics);
        if (listMode) {
            drawSelectedEntries(graphics);
            drawSelectedScrollbar(graphics);
        }
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        drawSuggestionScrollbar(graphics);

        Component tooltip = hoveredTooltip(mouseX, mouseY);
        if (tooltip != null) {
            graphics.setTooltipForNextFrame(font, tooltip, mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Left clicks on a scrollbar track are handled first, so the click never reaches the
        // widgets beneath.
        if (event.button() == 0) {
            if (listMode && handleSelectedScrollbarClick(event.x(), event.y())) {
                return true;
            }
            if (handleSuggestionScrollbarClick(event.x(), event.y())) {
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any release ends both drags, whichever button was used.
        draggingSelectedScrollbar = false;
        draggingSuggestionScrollbar = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        if (event.button() == 0) {
            if (listMode && draggingSelectedScrollbar) {
                // Subtracting the grab offset turns the mouse position into the wanted thumb top.
                setSelectedScrollFromMouse(event.y() - selectedDragOffset);
                // Set again because setSelectedScrollFromMouse may call init(), which clears the
                // flag.
                draggingSelectedScrollbar = true;
                return true;
            }
            if (draggingSuggestionScrollbar) {
                setSuggestionScrollFromMouse(event.y() - suggestionDragOffset);
                draggingSuggestionScrollbar = true;
                return true;
            }
        }
        return super.mouseDragged(event, deltaX, deltaY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return handleMouseScrolled(mouseX, mouseY, verticalAmount);
    }

    private void initScalarEditor() {
        // The text box sits at a fixed offset under the header; the value may be up to 1024
        // characters.
        this.textField = new EditBox(font, panelLeft + 14, panelTop + 88, panelWidth - 28, BUTTON_HEIGHT, Component.literal(field.displayName()));
        this.textField.setMaxLength(1024);
        this.textField.setValue(editingValue);
        // The responder is attached after the value is set, so restoring the text on a rebuild
        // does not count as an edit.
        this.textField.setResponder(this::onScalarTextChanged);
        addRenderableWidget(textField);
        setInitialFocus(textField);

        int footerY = height - panelMargin - BUTTON_HEIGHT;
        this.suggestionHeaderTop = panelTop + scalarSuggestionsHeaderOffset();
        this.suggestionListTop = suggestionHeaderTop + 24;
        // Example: height 400, not compact: footerY = 360 and suggestionListTop = 20 + 136 + 24 =
        // 180, so the list height is max(20, 360 - 40 - 180) = 140.
        this.suggestionListHeight = Math.max(BUTTON_HEIGHT, footerY - FOOTER_RESERVED_HEIGHT - suggestionListTop);
        this.suggestionTrackLeft = panelLeft + panelWidth - 14 - SCROLLBAR_WIDTH;
        // Suggestions are filtered by the current text each rebuild; fields without suggestions
        // get an empty list and no chips.
        this.filteredSuggestions = ConfigListSuggestionCatalog.hasSuggestions(field)
                ? ConfigListSuggestionCatalog.suggestionsFor(field, textField.getValue())
                : List.of();
        if (ConfigListSuggestionCatalog.hasSuggestions(field)) {
            layoutSuggestions();
        }

        // Use Default sits at the left; Save and Cancel are 80 px wide, right-aligned with a 6 px
        // gap between them.
        addRenderableWidget(Button.builder(Component.literal("Use Default"), ignored -> useDefault())
                .bounds(panelLeft, footerY, 92, BUTTON_HEIGHT)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Save"), ignored -> saveValue())
                .bounds(panelLeft + panelWidth - 172, footerY, 80, BUTTON_HEIGHT)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), ignored -> onClose())
                .bounds(panelLeft + panelWidth - 86, footerY, 80, BUTTON_HEIGHT)
                .build());
    }

    private void initListEditor() {
        int footerY = height - panelMargin - BUTTON_HEIGHT;
        // Lowest y that list content may reach, leaving room for the status line above the footer.
        int contentBottom = footerY - FOOTER_RESERVED_HEIGHT;
        this.selectedHeaderTop = panelTop + listSelectedHeaderOffset();
        this.selectedListTop = selectedHeaderTop + 22;
        boolean hasSuggestions = ConfigListSuggestionCatalog.hasSuggestions(field);
        // Space needed below the selected list: the search row, plus the suggestion headers and a
        // minimum list when suggestions exist.
        int reservedBelowSelected = searchRowGap() + BUTTON_HEIGHT;
        if (hasSuggestions) {
            reservedBelowSelected += suggestionHeaderGap() + suggestionListGap() + MIN_SUGGESTION_LIST_HEIGHT;
        }
        int maxSelectedHeight = contentBottom - selectedListTop - reservedBelowSelected;
        // Example: height 400, not compact: contentBottom = 320, selectedListTop = 20 + 74 + 22 =
        // 116, reserved = 36 + 60 = 96, so 320 - 116 - 96 = 108 clamps down to 96.
        this.selectedListHeight = clamp(maxSelectedHeight, MIN_SELECTED_PANEL_HEIGHT, SELECTED_PANEL_HEIGHT);
        this.selectedTrackLeft = panelLeft + panelWidth - 14 - SCROLLBAR_WIDTH;
        this.searchRowTop = selectedListTop + selectedListHeight + searchRowGap();
        int toggleWidth = ConfigListEditorSupport.supportsHumanizedDisplay(field) ? TOGGLE_BUTTON_WIDTH : 0;
        // Example with the toggle and panelWidth 640: 640 - 28 - 72 - 6 - 120 - 6 = 408 px for the
        // search box.
        int searchFieldWidth = panelWidth - 28 - ADD_BUTTON_WIDTH - BUTTON_GAP - toggleWidth - (toggleWidth > 0 ? BUTTON_GAP : 0);
        this.textField = new EditBox(font, panelLeft + 14, searchRowTop, searchFieldWidth, BUTTON_HEIGHT, Component.literal("Search"));
        this.textField.setMaxLength(512);
        // Restores the typed search text into the newly created box; the responder is attached
        // afterwards, so this is not seen as a change.
        this.textField.setValue(searchValue);
        this.textField.setResponder(this::onSearchChanged);
        addRenderableWidget(textField);
        setInitialFocus(textField);

        int actionX = panelLeft + 14 + searchFieldWidth + BUTTON_GAP;
        // The Add label is computed from searchValue at build time; it stays current because each
        // keystroke triggers a rebuild.
        addRenderableWidget(Button.builder(Component.literal(ConfigListEditorSupport.addButtonLabel(searchValue)), ignored -> addSearchValue())
                .bounds(actionX, searchRowTop, ADD_BUTTON_WIDTH, BUTTON_HEIGHT)
                .build());
        if (toggleWidth > 0) {
            int toggleX = actionX + ADD_BUTTON_WIDTH + BUTTON_GAP;
            // The label names the current view mode; clicking switches modes and rebuilds.
            String toggleLabel = humanizeSubtitleKeys ? "View: Humanized" : "View: Raw";
            addRenderableWidget(Button.builder(Component.literal(toggleLabel), ignored -> toggleSubtitleView())
                    .bounds(toggleX, searchRowTop, toggleWidth, BUTTON_HEIGHT)
                    .build());
        }

        this.suggestionHeaderTop = searchRowTop + BUTTON_HEIGHT + suggestionHeaderGap();
        this.suggestionListTop = suggestionHeaderTop + suggestionListGap();
        // The suggestion list takes whatever height is left down to contentBottom, but never less
        // than MIN_SUGGESTION_LIST_HEIGHT.
        this.suggestionListHeight = Math.max(MIN_SUGGESTION_LIST_HEIGHT, contentBottom - suggestionListTop);
        this.suggestionTrackLeft = panelLeft + panelWidth - 14 - SCROLLBAR_WIDTH;
        // The filter receives the search text, the current selection and the view mode.
        this.filteredSuggestions = hasSuggestions
                ? ConfigListSuggestionCatalog.suggestionsFor(field, searchValue, selectedValues, humanizeSubtitleKeys)
                : List.of();

        layoutSelectedEntries();
        if (hasSuggestions) {
            layoutSuggestions();
        }

        addRenderableWidget(Button.builder(Component.literal("Use Default"), ignored -> useDefault())
                .bounds(panelLeft, footerY, 92, BUTTON_HEIGHT)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Save"), ignored -> saveValue())
                .bounds(panelLeft + panelWidth - 172, footerY, 80, BUTTON_HEIGHT)
                .build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), ignored -> onClose())
                .bounds(panelLeft + panelWidth - 86, footerY, 80, BUTTON_HEIGHT)
                .build());
    }

    private void layoutSelectedEntries() {
        int left = panelLeft + 14;
        // Rows end 8 px before the scrollbar track; example panelWidth 640: rowWidth = 640 - 46 =
        // 594 and labelWidth = 594 - 58 - 6 = 530.
        int rowWidth = Math.max(140, selectedTrackLeft - left - 8);
        int labelWidth = Math.max(80, rowWidth - REMOVE_BUTTON_WIDTH - BUTTON_GAP);
        // Counts rows whose gap-separated pitch fits; example 96 px: (96 + 6) / 26 = 3 rows.
        this.selectedVisibleRows = Math.max(1, (selectedListHeight + BUTTON_GAP) / (BUTTON_HEIGHT + BUTTON_GAP));
        // At least 1, so an empty list gives a maximum scroll of 0.
        this.selectedTotalRows = Math.max(1, selectedValues.size());
        // Clamping here also trims the past-the-end scroll row set by the add methods, which lands
        // the view on the last rows.
        this.selectedScrollRow = clamp(selectedScrollRow, 0, maxSelectedScroll());
        updateSelectedScrollbarMetrics();
        if (selectedValues.isEmpty()) {
            this.visibleSelectedRows = List.of();
            return;
        }

        int startRow = selectedScrollRow;
        // The visible window runs from the scroll row for at most selectedVisibleRows entries.
        int endRow = Math.min(selectedValues.size(), startRow + selectedVisibleRows);
        List<SelectedEntryRow> rows = new ArrayList<>();
        for (int row = startRow; row < endRow; row++) {
            String value = selectedValues.get(row);
            String displayValue = ConfigListEditorSupport.displayValue(field, value, humanizeSubtitleKeys);
            String alternateValue = ConfigListEditorSupport.alternateDisplayValue(field, value, humanizeSubtitleKeys);
            int x = left;
            int y = selectedListTop + (row - startRow) * (BUTTON_HEIGHT + BUTTON_GAP);
            // The label is fitted 10 px inside the row because text is drawn 6 px in from the left
            // edge.
            String label = fitToWidth(displayValue, labelWidth - 10);
            boolean truncated = !label.equals(displayValue);
            int removeX = x + labelWidth + BUTTON_GAP;
            // The callback captures the stored value, not the shown label, so removal works in
            // either view mode.
            addRenderableWidget(Button.builder(Component.literal("Remove"), ignored -> removeSelectedValue(value))
                    .bounds(removeX, y, REMOVE_BUTTON_WIDTH, BUTTON_HEIGHT)
                    .build());
            rows.add(new SelectedEntryRow(value, displayValue, alternateValue, label, x, y, labelWidth, BUTTON_HEIGHT, truncated));
        }
        this.visibleSelectedRows = List.copyOf(rows);
    }

    private void layoutSuggestions() {
        int left = panelLeft + 14;
        // Example panelWidth 640: availableWidth = 594, columns = 3, and chipWidth = (594 - 12) /
        // 3 = 194.
        int availableWidth = Math.max(120, suggestionTrackLeft - left - 8);
        int columns = suggestionColumnCount(availableWidth);
        int chipWidth = (availableWidth - (columns - 1) * BUTTON_GAP) / columns;
        this.suggestionVisibleRows = Math.max(1, (suggestionListHeight + BUTTON_GAP) / (BUTTON_HEIGHT + BUTTON_GAP));
        // Rows are rounded up; example 7 suggestions in 3 columns give 3 rows, the last holding
        // one chip.
        this.suggestionTotalRows = Math.max(1, (int) Math.ceil((double) filteredSuggestions.size() / columns));
        this.suggestionScrollRow = clamp(suggestionScrollRow, 0, maxSuggestionScroll());
        updateSuggestionScrollbarMetrics();
        if (filteredSuggestions.isEmpty()) {
            this.visibleSuggestionChips = List.of();
            return;
        }

        int startRow = suggestionScrollRow;
        int endRow = Math.min(suggestionTotalRows, startRow + suggestionVisibleRows);
        List<SuggestionChip> chips = new ArrayList<>();
        for (int row = startRow; row < endRow; row++) {
            for (int column = 0; column < columns; column++) {
                // Suggestions fill rows left to right; the break stops at the end of a partly
                // filled last row.
                int suggestionIndex = row * columns + column;
                if (suggestionIndex >= filteredSuggestions.size()) {
                    break;
                }
                String suggestion = filteredSuggestions.get(suggestionIndex);
                String displayValue = ConfigListEditorSupport.displayValue(field, suggestion, humanizeSubtitleKeys);
                String alternateValue = ConfigListEditorSupport.alternateDisplayValue(field, suggestion, humanizeSubtitleKeys);
                int x = left + column * (chipWidth + BUTTON_GAP);
                int y = suggestionListTop + (row - startRow) * (BUTTON_HEIGHT + BUTTON_GAP);
                // Chip text leaves 12 px of padding inside the button.
                String label = fitToWidth(displayValue, chipWidth - 12);
                boolean truncated = !label.equals(displayValue);
                addRenderableWidget(Button.builder(Component.literal(label), ignored -> addSuggestionValue(suggestion))
                        .bounds(x, y, chipWidth, BUTTON_HEIGHT)
                        .build());
                chips.add(new SuggestionChip(suggestion, displayValue, alternateValue, x, y, chipWidth, BUTTON_HEIGHT, truncated));
            }
        }
        this.visibleSuggestionChips = List.copyOf(chips);
    }

    private void drawBackdrop(GuiGraphicsExtractor graphics) {
        // The panel ends above the footer buttons, by less in compact layout.
        int panelBottom = height - panelMargin - (compactLayout ? 20 : 28);
        // Colors are ARGB; the first fill is a translucent frame 8 px wider than the panel on each
        // side.
        graphics.fill(panelLeft - 8, panelTop - 8, panelLeft + panelWidth + 8, panelBottom + 8, 0xAA10141A);
        graphics.fill(panelLeft, panelTop, panelLeft + panelWidth, panelBottom, 0xCC141A22);
        graphics.fill(panelLeft, panelTop, panelLeft + panelWidth, panelTop + 24, 0xFF293445);
        if (listMode) {
            // Background behind the selected header and list, plus the scrollbar track and the
            // search row box.
            graphics.fill(panelLeft + 10, selectedHeaderTop - 12, panelLeft + panelWidth - 10, selectedListTop + selectedListHeight + 8, 0x88202A35);
            graphics.fill(selectedTrackLeft - 2, selectedListTop, selectedTrackLeft + SCROLLBAR_WIDTH + 2, selectedListTop + selectedListHeight, 0x66273340);
            graphics.fill(panelLeft + 10, searchRowTop - 8, panelLeft + panelWidth - 10, searchRowTop + BUTTON_HEIGHT + 8, 0xAA1E2630);
        } else {
            graphics.fill(panelLeft + 10, panelTop + scalarFieldTopOffset(), panelLeft + panelWidth - 10, panelTop + scalarFieldTopOffset() + 38, 0xAA1E2630);
        }
        // The suggestion area and its track are drawn in both modes whenever the field has
        // suggestions.
        if (ConfigListSuggestionCatalog.hasSuggestions(field)) {
            graphics.fill(panelLeft + 10, suggestionHeaderTop - 12, panelLeft + panelWidth - 10, suggestionListTop + suggestionListHeight + 8, 0x88202A35);
            graphics.fill(suggestionTrackLeft - 2, suggestionListTop, suggestionTrackLeft + SCROLLBAR_WIDTH + 2, suggestionListTop + suggestionListHeight, 0x66273340);
        }
    }

    private void drawHeader(GuiGraphicsExtractor graphics) {
        graphics.text(font, Component.literal("Edit " + field.displayName()), panelLeft + 12, panelTop + 8, opaque(0xF3F6FA), true);
        graphics.text(font, Component.literal(ConfigUiText.fieldTypeLabel(field) + "  -  " + ConfigSchema.humanizeToken(field.section())), panelLeft + 12, panelTop + 28, opaque(0x8EC9FF), true);

        int descriptionY = panelTop + 46;
        // The description is wrapped to the panel width and drawn 10 px per line.
        for (FormattedCharSequence line : font.split(Component.literal(ConfigUiText.fieldDescription(field)), panelWidth - 24)) {
            graphics.text(font, line, panelLeft + 12, descriptionY, opaque(0xC3CDD7), false);
            descriptionY += 10;
        }

        if (listMode) {
            graphics.text(font, Component.literal("Selected entries"), panelLeft + 14, selectedHeaderTop - 2, opaque(0xF0C36D), true);
            graphics.text(font, Component.literal(ConfigUiText.defaultSummary(field)), panelLeft + 14, selectedHeaderTop + 10, opaque(0x94A4B6), false);
            graphics.text(font, Component.literal("Search and add"), panelLeft + 14, searchRowTop - 10, opaque(0xF3F6FA), true);
            if (ConfigListSuggestionCatalog.hasSuggestions(field)) {
                graphics.text(font, Component.literal("Suggestions"), panelLeft + 14, suggestionHeaderTop - 2, opaque(0xF3F6FA), true);
                graphics.text(font, Component.literal(ConfigListEditorSupport.searchHint(field)), panelLeft + 14, suggestionHeaderTop + 10, opaque(0x94A4B6), false);
                if (filteredSuggestions.isEmpty()) {
                    graphics.text(font, Component.literal("No matching suggestions"), panelLeft + 16, suggestionListTop + 8, opaque(0xFFB37A), true);
                }
            }
            if (selectedValues.isEmpty()) {
                graphics.text(font, Component.literal("No entries added yet"), panelLeft + 16, selectedListTop + 8, opaque(0xFFB37A), true);
            }
        } else {
            graphics.text(font, Component.literal("Current value"), panelLeft + 14, panelTop + 78, opaque(0xF0C36D), true);
            graphics.text(font, Component.literal(ConfigUiText.defaultSummary(field)), panelLeft + 14, panelTop + 116, opaque(0x94A4B6), false);
            String rangeSummary = ConfigUiText.rangeSummary(field);
            if (!rangeSummary.isEmpty()) {
                // The range summary is right-aligned on the same line as the default summary.
                graphics.text(font, Component.literal(rangeSummary), panelLeft + panelWidth - font.width(rangeSummary) - 14, panelTop + 116, opaque(0x94A4B6), false);
            }
            if (ConfigListSuggestionCatalog.hasSuggestions(field)) {
                graphics.text(font, Component.literal("Suggestions"), panelLeft + 14, suggestionHeaderTop - 2, opaque(0xF3F6FA), true);
                graphics.text(font, Component.literal(ConfigListSuggestionCatalog.helperText(field)), panelLeft + 14, suggestionHeaderTop + 10, opaque(0x94A4B6), false);
                if (filteredSuggestions.isEmpty()) {
                    graphics.text(font, Component.literal("No matching suggestions"), panelLeft + 16, suggestionListTop + 8, opaque(0xFFB37A), true);
                }
            } else {
                graphics.text(font, Component.literal(ConfigUiText.editorHint(field)), panelLeft + 14, suggestionHeaderTop + 8, opaque(0x94A4B6), false);
            }
        }

        if (!statusMessage.isEmpty()) {
            // The status line sits between the content bottom and the footer buttons; it is read
            // every frame, so setting statusMessage needs no rebuild.
            graphics.text(font, Component.literal(statusMessage), panelLeft + 14, height - panelMargin - 46, opaque(0xFF9A8A), true);
        }
    }

    /**
     * Compact layout uses smaller offsets throughout; these helpers keep layout and drawing using
     * the same values.
     */
    private int scalarFieldTopOffset() {
        return compactLayout ? 68 : 74;
    }

    private int scalarSuggestionsHeaderOffset() {
        return compactLayout ? 126 : 136;
    }

    private int listSelectedHeaderOffset() {
        return compactLayout ? 66 : 74;
    }

    private int searchRowGap() {
        return compactLayout ? 10 : SEARCH_ROW_GAP;
    }

    private int suggestionHeaderGap() {
        return compactLayout ? 12 : SUGGESTION_HEADER_GAP;
    }

    private int suggestionListGap() {
        return compactLayout ? 12 : SUGGESTION_LIST_GAP;
    }

    private void drawSelectedEntries(GuiGraphicsExtractor graphics) {
        for (SelectedEntryRow row : visibleSelectedRows) {
            graphics.fill(row.x(), row.y(), row.x() + row.width(), row.y() + row.height(), 0xAA1E2630);
            graphics.text(font, Component.literal(row.label()), row.x() + 6, row.y() + 6, opaque(0xF3F6FA), true);
        }
    }

    private void drawSelectedScrollbar(GuiGraphicsExtractor graphics) {
        // Only the thumb is drawn here; the track belongs to the backdrop, and nothing is drawn
        // when all rows fit.
        if (maxSelectedScroll() <= 0) {
            return;
        }
        graphics.fill(selectedTrackLeft, selectedThumbTop, selectedTrackLeft + SCROLLBAR_WIDTH, selectedThumbTop + selectedThumbHeight, 0xCC7F9BB8);
    }

    private void drawSuggestionScrollbar(GuiGraphicsExtractor graphics) {
        if (!ConfigListSuggestionCatalog.hasSuggestions(field) || maxSuggestionScroll() <= 0) {
            return;
        }
        // Drawn after the widgets so the thumb is not hidden by the chips.
        graphics.fill(suggestionTrackLeft, suggestionThumbTop, suggestionTrackLeft + SCROLLBAR_WIDTH, suggestionThumbTop + suggestionThumbHeight, 0xCC7F9BB8);
    }

    /**
     * A truncated label shows its full text; otherwise an alternate display value, when there is
     * one, is shown. Selected rows are hit-tested over the label area only, not the Remove button.
     */
    private Component hoveredTooltip(int mouseX, int mouseY) {
        if (listMode) {
            for (SelectedEntryRow row : visibleSelectedRows) {
                if (mouseX >= row.x() && mouseX <= row.x() + row.width() && mouseY >= row.y() && mouseY <= row.y() + row.height()) {
                    if (row.truncated()) {
                        return Component.literal(row.displayValue());
                    }
                    if (row.alternateValue() != null) {
                        return Component.literal(row.alternateValue());
                    }
                }
            }
        }
        for (SuggestionChip chip : visibleSuggestionChips) {
            if (mouseX >= chip.x() && mouseX <= chip.x() + chip.width() && mouseY >= chip.y() && mouseY <= chip.y() + chip.height()) {
                if (chip.truncated()) {
                    return Component.literal(chip.displayValue());
                }
                if (chip.alternateValue() != null) {
                    return Component.literal(chip.alternateValue());
                }
            }
        }
        return null;
    }

    private boolean handleSelectedScrollbarClick(double mouseX, double mouseY) {
        if (maxSelectedScroll() <= 0 || !isInsideSelectedTrack(mouseX, mouseY)) {
            return false;
        }
        // Grabbing the thumb keeps the grab offset; clicking elsewhere on the track centers the
        // thumb on the mouse and starts a drag from there.
        if (mouseY >= selectedThumbTop && mouseY <= selectedThumbTop + selectedThumbHeight) {
            draggingSelectedScrollbar = true;
            selectedDragOffset = mouseY - selectedThumbTop;
        } else {
            selectedDragOffset = selectedThumbHeight / 2.0D;
            setSelectedScrollFromMouse(mouseY - selectedDragOffset);
            // Set after the jump, because that jump can call init() and clear the flag.
            draggingSelectedScrollbar = true;
        }
        return true;
    }

    private boolean handleSuggestionScrollbarClick(double mouseX, double mouseY) {
        if (!ConfigListSuggestionCatalog.hasSuggestions(field) || maxSuggestionScroll() <= 0 || !isInsideSuggestionTrack(mouseX, mouseY)) {
            return false;
        }
        if (mouseY >= suggestionThumbTop && mouseY <= suggestionThumbTop + suggestionThumbHeight) {
            draggingSuggestionScrollbar = true;
            suggestionDragOffset = mouseY - suggestionThumbTop;
        } else {
            suggestionDragOffset = suggestionThumbHeight / 2.0D;
            setSuggestionScrollFromMouse(mouseY - suggestionDragOffset);
            draggingSuggestionScrollbar = true;
        }
        return true;
    }

    private boolean handleMouseScrolled(double mouseX, double mouseY, double amount) {
        // Each wheel event moves exactly one row whatever its size; a positive amount scrolls
        // toward the top.
        if (amount == 0.0D) {
            return false;
        }
        // The selected list takes priority; the event is consumed while over it even when already
        // at a limit.
        if (listMode && maxSelectedScroll() > 0 && isInsideSelectedArea(mouseX, mouseY)) {
            int delta = amount > 0.0D ? -1 : 1;
            int newScrollRow = clamp(selectedScrollRow + delta, 0, maxSelectedScroll());
            if (newScrollRow != selectedScrollRow) {
                selectedScrollRow = newScrollRow;
                init();
            }
            return true;
        }
        if (ConfigListSuggestionCatalog.hasSuggestions(field) && maxSuggestionScroll() > 0 && isInsideSuggestionArea(mouseX, mouseY)) {
            int delta = amount > 0.0D ? -1 : 1;
            int newScrollRow = clamp(suggestionScrollRow + delta, 0, maxSuggestionScroll());
            if (newScrollRow != suggestionScrollRow) {
                suggestionScrollRow = newScrollRow;
                init();
            }
            return true;
        }
        return false;
    }

    private void updateSelectedScrollbarMetrics() {
        int maxScroll = maxSelectedScroll();
        int trackHeight = selectedTrackHeight();
        this.selectedThumbHeight = scrollbarThumbHeight(trackHeight, selectedVisibleRows, selectedTotalRows);
        // Thumb size follows the visible fraction and its top the scroll fraction, both computed
        // by the helpers below.
        this.selectedThumbTop = scrollbarThumbTop(selectedListTop, trackHeight, selectedThumbHeight, selectedScrollRow, maxScroll);
    }

    private void updateSuggestionScrollbarMetrics() {
        int maxScroll = maxSuggestionScroll();
        int trackHeight = suggestionTrackHeight();
        this.suggestionThumbHeight = scrollbarThumbHeight(trackHeight, suggestionVisibleRows, suggestionTotalRows);
        this.suggestionThumbTop = scrollbarThumbTop(suggestionListTop, trackHeight, suggestionThumbHeight, suggestionScrollRow, maxScroll);
    }

    /**
     * Takes the wanted thumb top in screen y. Example: 3 of 10 rows visible: track 72, thumb 24,
     * travel 48, max scroll 7; a thumb top 24 px down gives round(0.5 * 7) = 4.
     */
    private void setSelectedScrollFromMouse(double trackRelativeTop) {
        int maxScroll = maxSelectedScroll();
        if (maxScroll <= 0) {
            return;
        }
        // At least 1 so the division below never divides by zero.
        int trackTravel = Math.max(1, selectedTrackHeight() - selectedThumbHeight);
        double clamped = Math.max(0.0D, Math.min(trackTravel, trackRelativeTop - selectedListTop));
        int newScrollRow = clamp((int) Math.round((clamped / trackTravel) * maxScroll), 0, maxScroll);
        if (newScrollRow != selectedScrollRow) {
            selectedScrollRow = newScrollRow;
            // Rebuilds only when the row actually changes, so small mouse moves cost nothing.
            init();
        }
    }

    private void setSuggestionScrollFromMouse(double trackRelativeTop) {
        int maxScroll = maxSuggestionScroll();
        if (maxScroll <= 0) {
            return;
        }
        int trackTravel = Math.max(1, suggestionTrackHeight() - suggestionThumbHeight);
        double clamped = Math.max(0.0D, Math.min(trackTravel, trackRelativeTop - suggestionListTop));
        // The same mapping as the selected list, applied to suggestion rows.
        int newScrollRow = clamp((int) Math.round((clamped / trackTravel) * maxScroll), 0, maxScroll);
        if (newScrollRow != suggestionScrollRow) {
            suggestionScrollRow = newScrollRow;
            init();
        }
    }

    private boolean isInsideSelectedArea(double mouseX, double mouseY) {
        int left = panelLeft + 10;
        int right = panelLeft + panelWidth - 10;
        // The scroll area includes the header above the list, starting 12 px above the header top.
        return mouseX >= left && mouseX <= right && mouseY >= selectedHeaderTop - 12 && mouseY <= selectedListTop + selectedListHeight;
    }

    private boolean isInsideSelectedTrack(double mouseX, double mouseY) {
        return mouseX >= selectedTrackLeft && mouseX <= selectedTrackLeft + SCROLLBAR_WIDTH && mouseY >= selectedListTop && mouseY <= selectedListTop + selectedListHeight;
    }

    private boolean isInsideSuggestionArea(double mouseX, double mouseY) {
        int left = panelLeft + 10;
        int right = panelLeft + panelWidth - 10;
        return mouseX >= left && mouseX <= right && mouseY >= suggestionHeaderTop - 12 && mouseY <= suggestionListTop + suggestionListHeight;
    }

    private boolean isInsideSuggestionTrack(double mouseX, double mouseY) {
        return mouseX >= suggestionTrackLeft && mouseX <= suggestionTrackLeft + SCROLLBAR_WIDTH && mouseY >= suggestionListTop && mouseY <= suggestionListTop + suggestionListHeight;
    }

    private int selectedTrackHeight() {
        // Height covered by the visible rows without the trailing gap; example 3 rows give 3 * 26
        // - 6 = 72.
        return selectedVisibleRows * (BUTTON_HEIGHT + BUTTON_GAP) - BUTTON_GAP;
    }

    private int suggestionTrackHeight() {
        return suggestionVisibleRows * (BUTTON_HEIGHT + BUTTON_GAP) - BUTTON_GAP;
    }

    private int maxSelectedScroll() {
        // Number of rows the window can move down; 0 when everything fits.
        return Math.max(0, selectedTotalRows - selectedVisibleRows);
    }

    private int maxSuggestionScroll() {
        return Math.max(0, suggestionTotalRows - suggestionVisibleRows);
    }

    private void saveValue() {
        try {
            if (listMode) {
                syncEditingValueFromSelected();
            }
            // Parsing serves only as validation; its result is discarded and the raw string is
            // stored.
            field.parseUiValue(editingValue);
            draft.setRawValue(field, editingValue);
            onClose();
        } catch (ConfigValidationException exception) {
            // On a validation error the message is shown and the screen stays open with the draft
            // unchanged; other exception types are not caught here.
            statusMessage = exception.getMessage();
            init();
        }
    }

    private void useDefault() {
        // List mode replaces the selection with the field's defaults and clears the search; scalar
        // mode puts the default text in the box. Both scroll back to the top.
        if (listMode) {
            selectedValues.clear();
            selectedValues.addAll(ConfigListEditorSupport.defaultValues(field));
            searchValue = "";
            syncEditingValueFromSelected();
            suggestionScrollRow = 0;
            selectedScrollRow = 0;
        } else {
            editingValue = field.defaultUiValue();
            textField.setValue(editingValue);
            suggestionScrollRow = 0;
        }
        statusMessage = "";
        uiDirty = true;
    }

    private void addSearchValue() {
        // A null result from normalizeValue means there is nothing usable to add.
        String valueToAdd = ConfigListEditorSupport.normalizeValue(textField.getValue());
        if (valueToAdd == null) {
            statusMessage = "Type a value to add.";
            return;
        }
        // When canAddValue rejects the value, the status reports it as already added and nothing
        // changes.
        if (!ConfigListEditorSupport.canAddValue(selectedValues, valueToAdd)) {
            statusMessage = "That entry is already added.";
            return;
        }
        selectedValues.add(valueToAdd);
        searchValue = "";
        syncEditingValueFromSelected();
        statusMessage = "";
        // One row past the current maximum anticipates the added entry; the clamp in
        // layoutSelectedEntries trims it. Example: 3 visible, 3 entries: set to 1, and after
        // adding, 4 entries allow row 1, showing the last three.
        selectedScrollRow = maxSelectedScroll() + 1;
        suggestionScrollRow = 0;
        uiDirty = true;
    }

    private void addSuggestionValue(String suggestion) {
        // In scalar mode a suggestion replaces the whole value instead of being appended.
        if (!listMode) {
            editingValue = suggestion;
            textField.setValue(editingValue);
            suggestionScrollRow = 0;
            uiDirty = true;
            return;
        }
        if (!ConfigListEditorSupport.canAddValue(selectedValues, suggestion)) {
            statusMessage = "That entry is already added.";
            return;
        }
        selectedValues.add(suggestion);
        searchValue = "";
        syncEditingValueFromSelected();
        statusMessage = "";
        selectedScrollRow = maxSelectedScroll() + 1;
        suggestionScrollRow = 0;
        uiDirty = true;
    }

    private void removeSelectedValue(String value) {
        // The value is normalized before comparing, and every equal entry is removed.
        String normalized = ConfigListEditorSupport.normalizeValue(value);
        if (normalized == null) {
            return;
        }
        selectedValues.removeIf(existing -> existing.equals(normalized));
        syncEditingValueFromSelected();
        statusMessage = "";
        // Keeps the scroll row within the shortened list; the layout clamps it further to the real
        // maximum.
        selectedScrollRow = clamp(selectedScrollRow, 0, Math.max(0, selectedValues.size() - 1));
        uiDirty = true;
    }

    private void toggleSubtitleView() {
        // Changes only how values are shown and filtered; stored values stay as they are.
        humanizeSubtitleKeys = !humanizeSubtitleKeys;
        uiDirty = true;
    }

    private void onScalarTextChanged(String value) {
        this.editingValue = value;
        // A rebuild is needed only when suggestions exist, since they are the only part that
        // depends on the text.
        if (ConfigListSuggestionCatalog.hasSuggestions(field)) {
            this.suggestionScrollRow = 0;
            uiDirty = true;
        }
    }

    private void onSearchChanged(String value) {
        this.searchValue = value;
        // Each keystroke resets the suggestions to the top and rebuilds, which also refreshes the
        // Add label.
        this.suggestionScrollRow = 0;
        uiDirty = true;
    }

    private void syncEditingValueFromSelected() {
        this.editingValue = ConfigListEditorSupport.serializeValues(selectedValues);
    }

    private int suggestionColumnCount(int availableWidth) {
        // Example: 400 px gives (400 + 6) / 166 = 2 columns; the result is always between 1 and 3.
        int columns = Math.max(1, (availableWidth + BUTTON_GAP) / (SUGGESTION_MIN_CHIP_WIDTH + BUTTON_GAP));
        return Math.max(1, Math.min(SUGGESTION_MAX_COLUMNS, columns));
    }

    private int scrollbarThumbHeight(int trackHeight, int visibleCount, int totalCount) {
        // When all rows fit, the thumb fills the track but is never shorter than the minimum.
        if (totalCount <= 0 || visibleCount >= totalCount) {
            return Math.max(trackHeight, SCROLLBAR_MIN_THUMB_HEIGHT);
        }
        // Example: track 72, 3 of 10 visible gives round(21.6) = 22, raised to the 24 px minimum.
        return Math.max(SCROLLBAR_MIN_THUMB_HEIGHT, (int) Math.round(trackHeight * (visibleCount / (double) totalCount)));
    }

    private int scrollbarThumbTop(int trackTop, int trackHeight, int thumbHeight, int scrollValue, int maxScroll) {
        if (maxScroll <= 0) {
            return trackTop;
        }
        // Example: track 72, thumb 24, scroll 7 of 7 gives trackTop + 48, the bottom of the track.
        int travel = Math.max(0, trackHeight - thumbHeight);
        return trackTop + (int) Math.round((scrollValue / (double) maxScroll) * travel);
    }

    private String fitToWidth(String value, int maxWidth) {
        // Text that already fits is returned unchanged, so callers can compare with equals to
        // detect truncation.
        if (font.width(value) <= maxWidth) {
            return value;
        }
        String ellipsis = "...";
        int remaining = Math.max(0, maxWidth - font.width(ellipsis));
        // Keeps as many characters as fit in the width left after the three dots.
        String trimmed = font.plainSubstrByWidth(value, remaining);
        // If nothing was cut, no ellipsis is appended.
        if (trimmed.length() >= value.length()) {
            return trimmed;
        }
        return trimmed + ellipsis;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int opaque(int rgb) {
        // Forces full alpha onto a 24-bit RGB color for text drawing.
        return 0xFF000000 | rgb;
    }

    /**
     * Snapshot of one laid-out entry: stored value, full and alternate display text, fitted label,
     * label bounds and whether the label was cut.
     */
    private record SelectedEntryRow(String value, String displayValue, String alternateValue, String label, int x, int y, int width, int height, boolean truncated) {
    }

    /**
     * Snapshot of one laid-out suggestion chip, used for tooltips.
     */
    private record SuggestionChip(String value, String displayValue, String alternateValue, int x, int y, int width, int height, boolean truncated) {
    }
}
