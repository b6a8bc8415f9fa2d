/*
 * Chooses how a sound marker is drawn from configured lists. It returns the render mode, whether
 * to show an icon or force an arrow, and a label naming the rule that settled the mode. The class
 * holds no state, and each call reads only its arguments.
 */
package art.arcane.pepsied.service;

import art.arcane.pepsied.model.ConfigSnapshot;
import art.arcane.pepsied.model.PresentationDecision;
import art.arcane.pepsied.model.RenderMode;
import art.arcane.pepsied.model.SoundAttribution;
import art.arcane.pepsied.model.SoundObservation;
import art.arcane.pepsied.runtime.RuntimeModeState;

import java.util.Locale;

public final class PresentationRulesService {
    public PresentationDecision decide(
            SoundObservation observation,
            SoundAttribution attribution,
            ConfigSnapshot config,
            RuntimeModeState runtimeMode
    ) {
        // The starting mode comes from configuration combined with the temporary runtime toggles.
        // The label stays global_default when no list below matches.
        RenderMode renderMode = config.effectiveRenderMode(runtimeMode.temporaryEdgeOnly(), runtimeMode.temporaryTextOnly());
        String ruleSource = "global_default";

        // Enum names are lowercased with the ROOT locale, so configured source-kind lists must
        // hold lowercase names.
        String sourceKindKey = attribution.sourceKind().name().toLowerCase(Locale.ROOT);
        // The three levels run in the order category, source kind, sound id, and a later match
        // overrides an earlier one. For example, a category listed as text-only with a sound id
        // listed as edge-only ends as EDGE_ONLY with the label sound:edge_only. Within one level,
        // text-only is checked before edge-only.
        if (config.textOnlyCategories().contains(observation.category())) {
            renderMode = RenderMode.TEXT_ONLY;
            ruleSource = "category:text_only";
        } else if (config.edgeOnlyCategories().contains(observation.category())) {
            renderMode = RenderMode.EDGE_ONLY;
            ruleSource = "category:edge_only";
        }

        if (config.textOnlySourceKinds().contains(sourceKindKey)) {
            renderMode = RenderMode.TEXT_ONLY;
            ruleSource = "source_kind:text_only";
        } else if (config.edgeOnlySourceKinds().contains(sourceKindKey)) {
            renderMode = RenderMode.EDGE_ONLY;
            ruleSource = "source_kind:edge_only";
        }

        if (config.textOnlySoundIds().contains(observation.soundId())) {
            renderMode = RenderMode.TEXT_ONLY;
            ruleSource = "sound:text_only";
        } else if (config.edgeOnlySoundIds().contains(observation.soundId())) {
            renderMode = RenderMode.EDGE_ONLY;
            ruleSource = "sound:edge_only";
        }

        boolean forceArrow = config.forceArrowCategories().contains(observation.category())
                || config.forceArrowSoundIds().contains(observation.soundId());

        // An icon is never shown in TEXT_ONLY mode. It also needs an icon key and a source kind
        // that is not in the iconless list.
        boolean showIcon = renderMode != RenderMode.TEXT_ONLY
                && attribution.iconKey() != null
                && !config.iconlessSourceKinds().contains(sourceKindKey);

        return new PresentationDecision(renderMode, showIcon, forceArrow, ruleSource);
    }
}
