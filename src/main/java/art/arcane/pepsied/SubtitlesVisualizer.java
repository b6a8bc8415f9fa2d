/*
 * Keeps one process-wide client runtime, created lazily by the first bootstrapClient call and
 * shared after that. Loader entrypoints log through announceLoader and then bootstrap. Other code
 * reads the runtime through client(), which stays empty until a bootstrap has stored an instance.
 */
package art.arcane.pepsied;

import art.arcane.pepsied.platform.PlatformBootstrap;
import art.arcane.pepsied.runtime.SubtitlesVisualizerClient;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SubtitlesVisualizer {
	public static final String MODID = "subtitles_visualizer";
	public static final String MOD_NAME = "Subtitles Visualizer";
	public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

	private static final AtomicReference<SubtitlesVisualizerClient> CLIENT = new AtomicReference<>();

	private SubtitlesVisualizer() {
	}

	public static void announceLoader(String loaderName) {
		LOGGER.info("Entrypoint reached for {} on {}", MOD_NAME, loaderName);
	}

	public static SubtitlesVisualizerClient bootstrapClient(PlatformBootstrap bootstrap) {
		SubtitlesVisualizerClient existing = CLIENT.get();
		if (existing != null) {
			return existing;
		}

		SubtitlesVisualizerClient created = SubtitlesVisualizerClient.bootstrap(bootstrap);
		// If two threads race, both may build a runtime, but only the first one stored wins. The
		// loser discards its own instance and returns the stored one, so only the winner logs.
		if (CLIENT.compareAndSet(null, created)) {
			LOGGER.info(
				"Bootstrapped {} client runtime for {} ({})",
				MOD_NAME,
				bootstrap.loaderName(),
				bootstrap.versionQuirks().versionLine()
			);
			return created;
		}

		return CLIENT.get();
	}

	public static Optional<SubtitlesVisualizerClient> client() {
		return Optional.ofNullable(CLIENT.get());
	}
}
