package net.calnotix.mixin.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.calnotix.Initializer;
import net.calnotix.config.gui.ContainerValidationScreen;
import net.calnotix.config.gui.ItemGridValidationScreen;
import net.calnotix.config.gui.TextEntryValidationScreen;
import net.calnotix.config.gui.WidgetValidationScreen;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/*
 * Developer auto-open hooks that run at the end of each client tick,
 * opening validation and debug screens after a short delay when enabled.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftMixin {

    /**
     * The Logged flags make each request message print at most once. The Triggered flags make each
     * screen open at most once per Minecraft instance. Neither kind of flag is ever cleared, so
     * rejoining a world does not reopen the screens.
     */
    @Unique private boolean calnotix$devAutoOpenCreativeInventoryTriggered;
	@Unique private boolean calnotix$devAutoOpenCreativeInventoryLogged;
	@Unique private boolean calnotix$devAutoOpenChatTriggered;
	@Unique private boolean calnotix$devAutoOpenChatLogged;
	@Unique private boolean calnotix$devAutoOpenTextEntryTriggered;
	@Unique private boolean calnotix$devAutoOpenTextEntryLogged;
	@Unique private boolean calnotix$devAutoOpenWidgetsTriggered;
	@Unique private boolean calnotix$devAutoOpenWidgetsLogged;
	@Unique private boolean calnotix$devAutoOpenItemGridTriggered;
	@Unique private boolean calnotix$devAutoOpenItemGridLogged;
	@Unique private boolean calnotix$devAutoOpenContainerTriggered;
	@Unique private boolean calnotix$devAutoOpenContainerLogged;
	@Unique private int calnotix$devAutoOpenCreativeInventoryTicks;
	@Unique private int calnotix$devAutoOpenChatTicks;
	@Unique private int calnotix$devAutoOpenTextEntryTicks;
	@Unique private int calnotix$devAutoOpenWidgetsTicks;
	@Unique private int calnotix$devAutoOpenItemGridTicks;
	@Unique private int calnotix$devAutoOpenContainerTicks;

    @Shadow public boolean noRender;

	@Shadow @Final public Options options;

	@Shadow public ClientLevel level;

	@Shadow public Screen screen;

	@Shadow public LocalPlayer player;

	/**
	 * renderLevel is unused, but it must be declared to match the runTick signature for the
	 * injection.
	 */
	@Inject(method = "runTick", at = @At("TAIL"))
	private void calnotix$autoOpenCreativeInventoryScreen(boolean renderLevel, CallbackInfo ci) {
		// Read on every call. Either the system property or the environment variable enables the
		// hook. parseBoolean treats a missing variable as false and accepts only "true", ignoring
		// case.
		boolean devAutoOpenCreativeInventoryEnabled = calnotix$devFeaturesEnabled() && (Boolean.getBoolean("calnotix.devAutoOpenCreativeInventoryScreen")
				|| Boolean.parseBoolean(System.getenv("CALNOTIX_DEV_AUTOOPEN_CREATIVE_INVENTORY_SCREEN")));

		if (devAutoOpenCreativeInventoryEnabled && !calnotix$devAutoOpenCreativeInventoryLogged) {
			this.calnotix$devAutoOpenCreativeInventoryLogged = true;
			Initializer.LOGGER.info("Dev auto-open creative inventory requested via {} or {}",
					"calnotix.devAutoOpenCreativeInventoryScreen",
					"CALNOTIX_DEV_AUTOOPEN_CREATIVE_INVENTORY_SCREEN");
		}

		// After the screen has been opened once, this hook does nothing more for the rest of the
		// session.
		if (!devAutoOpenCreativeInventoryEnabled || this.calnotix$devAutoOpenCreativeInventoryTriggered) {
			return;
		}

		// The connection is required because the creative screen is built from
		// player.connection.enabledFeatures(). The counter is reset while there is no world, so
		// the delay counts from when the player is in one.
		if (this.level == null || this.player == null || this.player.connection == null) {
			this.calnotix$devAutoOpenCreativeInventoryTicks = 0;
			return;
		}

		// A pause screen is closed rather than waited out. The counter restarts, so the delay is
		// counted only over calls where no screen is open.
		if (this.screen instanceof PauseScreen) {
			this.setScreen(null);
			this.calnotix$devAutoOpenCreativeInventoryTicks = 0;
			return;
		}

		if (this.screen != null) {
			this.calnotix$devAutoOpenCreativeInventoryTicks = 0;
			return;
		}

		this.calnotix$devAutoOpenCreativeInventoryTicks++;
		// Each hook waits a different number of runTick calls (12, 16, 20, 24, 28, 32). When
		// several hooks are enabled, they open in that fixed order instead of on the same call.
		if (this.calnotix$devAutoOpenCreativeInventoryTicks < 12) {
			return;
		}

		// The trigger flag is set before any work that could throw, so a failure is not retried on
		// every later call.
		this.calnotix$devAutoOpenCreativeInventoryTriggered = true;
		Initializer.LOGGER.info("Dev auto-open enabled, opening creative inventory screen");
		// Abilities are granted before the creative screen is constructed.
		this.calnotix$setDevPlayerCreative();
		this.setScreen(new CreativeModeInventoryScreen(this.player, this.player.connection.enabledFeatures(), this.options.operatorItemsTab().get()));
	}

	@Inject(method = "runTick", at = @At("TAIL"))
	private void calnotix$autoOpenChatScreen(boolean renderLevel, CallbackInfo ci) {
		boolean devAutoOpenChatEnabled = calnotix$devFeaturesEnabled() && (Boolean.getBoolean("calnotix.devAutoOpenChatScreen")
				|| Boolean.parseBoolean(System.getenv("CALNOTIX_DEV_AUTOOPEN_CHAT_SCREEN")));

		if (devAutoOpenChatEnabled && !calnotix$devAutoOpenChatLogged) {
			this.calnotix$devAutoOpenChatLogged = true;
			Initializer.LOGGER.info("Dev auto-open chat requested via {} or {}",
					"calnotix.devAutoOpenChatScreen",
					"CALNOTIX_DEV_AUTOOPEN_CHAT_SCREEN");
		}

		if (!devAutoOpenChatEnabled || this.calnotix$devAutoOpenChatTriggered) {
			return;
		}

		if (this.level == null || this.player == null) {
			this.calnotix$devAutoOpenChatTicks = 0;
			return;
		}

		if (this.screen instanceof PauseScreen) {
			this.setScreen(null);
			this.calnotix$devAutoOpenChatTicks = 0;
			return;
		}

		if (this.screen != null) {
			this.calnotix$devAutoOpenChatTicks = 0;
			return;
		}

		this.calnotix$devAutoOpenChatTicks++;
		if (this.calnotix$devAutoOpenChatTicks < 16) {
			return;
		}

		this.calnotix$devAutoOpenChatTriggered = true;
		Initializer.LOGGER.info("Dev auto-open enabled, opening chat screen");
		// The chat box opens with this text already typed, so it has content to draw.
		this.setScreen(new ChatScreen("calnotix validation"));
	}

	@Inject(method = "runTick", at = @At("TAIL"))
	private void calnotix$autoOpenTextEntryScreen(boolean renderLevel, CallbackInfo ci) {
		boolean devAutoOpenTextEntryEnabled = calnotix$devFeaturesEnabled() && (Boolean.getBoolean("calnotix.devAutoOpenTextEntryScreen")
				|| Boolean.parseBoolean(System.getenv("CALNOTIX_DEV_AUTOOPEN_TEXT_ENTRY_SCREEN")));

		if (devAutoOpenTextEntryEnabled && !calnotix$devAutoOpenTextEntryLogged) {
			this.calnotix$devAutoOpenTextEntryLogged = true;
			Initializer.LOGGER.info("Dev auto-open text entry requested via {} or {}",
					"calnotix.devAutoOpenTextEntryScreen",
					"CALNOTIX_DEV_AUTOOPEN_TEXT_ENTRY_SCREEN");
		}

		if (!devAutoOpenTextEntryEnabled || this.calnotix$devAutoOpenTextEntryTriggered) {
			return;
		}

		// Unlike the creative and chat hooks, this hook does not wait for screen to be null. Once
		// the count is reached it replaces whatever screen is open, and it is held back only while
		// noRender is set.
		if (this.level == null || this.noRender || this.player == null) {
			this.calnotix$devAutoOpenTextEntryTicks = 0;
			return;
		}

		this.calnotix$devAutoOpenTextEntryTicks++;
		if (this.calnotix$devAutoOpenTextEntryTicks < 20) {
			return;
		}

		this.calnotix$devAutoOpenTextEntryTriggered = true;
		Initializer.LOGGER.info("Dev auto-open enabled, opening text entry validation screen");
		// The game is paused first, then setScreen replaces whatever screen pauseGame may have
		// opened with the validation screen, which is given a fresh PauseScreen(true).
		this.pauseGame(false);
		this.setScreen(new TextEntryValidationScreen(new PauseScreen(true)));
	}

	@Inject(method = "runTick", at = @At("TAIL"))
	private void calnotix$autoOpenWidgetValidationScreen(boolean renderLevel, CallbackInfo ci) {
		boolean devAutoOpenWidgetsEnabled = calnotix$devFeaturesEnabled() && (Boolean.getBoolean("calnotix.devAutoOpenWidgetValidationScreen")
				|| Boolean.parseBoolean(System.getenv("CALNOTIX_DEV_AUTOOPEN_WIDGETS_SCREEN")));

		if (devAutoOpenWidgetsEnabled && !calnotix$devAutoOpenWidgetsLogged) {
			this.calnotix$devAutoOpenWidgetsLogged = true;
			Initializer.LOGGER.info("Dev auto-open widget validation requested via {} or {}",
					"calnotix.devAutoOpenWidgetValidationScreen",
					"CALNOTIX_DEV_AUTOOPEN_WIDGETS_SCREEN");
		}

		if (!devAutoOpenWidgetsEnabled || this.calnotix$devAutoOpenWidgetsTriggered) {
			return;
		}

		if (this.level == null || this.noRender || this.player == null) {
			this.calnotix$devAutoOpenWidgetsTicks = 0;
			return;
		}

		this.calnotix$devAutoOpenWidgetsTicks++;
		if (this.calnotix$devAutoOpenWidgetsTicks < 24) {
			return;
		}

		this.calnotix$devAutoOpenWidgetsTriggered = true;
		Initializer.LOGGER.info("Dev auto-open enabled, opening widget validation screen");
		this.pauseGame(false);
		this.setScreen(new WidgetValidationScreen(new PauseScreen(true)));
	}

	@Inject(method = "runTick", at = @At("TAIL"))
	private void calnotix$autoOpenItemGridScreen(boolean renderLevel, CallbackInfo ci) {
		boolean devAutoOpenItemGridEnabled = calnotix$devFeaturesEnabled() && (Boolean.getBoolean("calnotix.devAutoOpenItemGridScreen")
				|| Boolean.parseBoolean(System.getenv("CALNOTIX_DEV_AUTOOPEN_ITEM_GRID_SCREEN")));

		if (devAutoOpenItemGridEnabled && !calnotix$devAutoOpenItemGridLogged) {
			this.calnotix$devAutoOpenItemGridLogged = true;
			Initializer.LOGGER.info("Dev auto-open item grid requested via {} or {}",
					"calnotix.devAutoOpenItemGridScreen",
					"CALNOTIX_DEV_AUTOOPEN_ITEM_GRID_SCREEN");
		}

		if (!devAutoOpenItemGridEnabled || this.calnotix$devAutoOpenItemGridTriggered) {
			return;
		}

		if (this.level == null || this.noRender || this.player == null) {
			this.calnotix$devAutoOpenItemGridTicks = 0;
			return;
		}

		this.calnotix$devAutoOpenItemGridTicks++;
		if (this.calnotix$devAutoOpenItemGridTicks < 28) {
			return;
		}

		this.calnotix$devAutoOpenItemGridTriggered = true;
		Initializer.LOGGER.info("Dev auto-open enabled, opening item grid validation screen");
		this.pauseGame(false);
		this.setScreen(new ItemGridValidationScreen(new PauseScreen(true)));
	}

	@Inject(method = "runTick", at = @At("TAIL"))
	private void calnotix$autoOpenContainerScreen(boolean renderLevel, CallbackInfo ci) {
		boolean devAutoOpenContainerEnabled = calnotix$devFeaturesEnabled() && (Boolean.getBoolean("calnotix.devAutoOpenContainerScreen")
				|| Boolean.parseBoolean(System.getenv("CALNOTIX_DEV_AUTOOPEN_CONTAINER_SCREEN")));

		if (devAutoOpenContainerEnabled && !calnotix$devAutoOpenContainerLogged) {
			this.calnotix$devAutoOpenContainerLogged = true;
			Initializer.LOGGER.info("Dev auto-open container validation requested via {} or {}",
					"calnotix.devAutoOpenContainerScreen",
					"CALNOTIX_DEV_AUTOOPEN_CONTAINER_SCREEN");
		}

		if (!devAutoOpenContainerEnabled || this.calnotix$devAutoOpenContainerTriggered) {
			return;
		}

		if (this.level == null || this.noRender || this.player == null) {
			this.calnotix$devAutoOpenContainerTicks = 0;
			return;
		}

		this.calnotix$devAutoOpenContainerTicks++;
		if (this.calnotix$devAutoOpenContainerTicks < 32) {
			return;
		}

		this.calnotix$devAutoOpenContainerTriggered = true;
		Initializer.LOGGER.info("Dev auto-open enabled, opening container validation screen");
		this.pauseGame(false);
		this.setScreen(ContainerValidationScreen.create(this.player));
	}

	@Unique
	private void calnotix$setDevPlayerCreative() {
		// getSingleplayerServer returns a server only for an integrated world, so the game-mode
		// change on the server side happens only there.
		MinecraftServer server = ((Minecraft) (Object) this).getSingleplayerServer();
		if (server != null) {
			ServerPlayer serverPlayer = server.getPlayerList().getPlayer(this.player.getUUID());
			if (serverPlayer != null) {
				serverPlayer.setGameMode(GameType.CREATIVE);
			}
		}

		// The client-side abilities are set in every case, including when no integrated server
		// exists.
		this.player.getAbilities().mayfly = true;
		this.player.getAbilities().instabuild = true;
		this.player.getAbilities().invulnerable = true;
		this.player.onUpdateAbilities();
	}

}
