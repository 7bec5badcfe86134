/*
 * Decodes one skyblock dimension's configuration through Mojang codecs, with the top-level codec
 * nesting the Arrival and Deposit codecs for the optional arrival island and the deposit list. A
 * field left out of the data takes the default written into its codec. A value outside an intRange
 * or floatRange bound makes decoding fail; it is not clamped into range. Each group() lists its
 * fields in the same order as the record's components, because apply() hands the decoded values to
 * the constructor by position.
 */
package com.velvinex.skyblock.world;

import com.velvinex.skyblock.placement.SpacedGridPlacement;
import com.velvinex.skyblock.shell.Palette;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * Settings for one skyblock dimension: structure islands, the arrival island, cleared slots,
 * island art and deposits, decoded with {@link #CODEC}.
 */
public record DimensionSettings(
	ResourceLocation dimension,
	boolean structureIslands,
	Optional<Arrival> arrival,
	List<SpacedGridPlacement.SlotRule> clearSlots,
	boolean islandArt,
	List<Deposit> deposits
) {

	/**
	 * The island built around a portal that an arriving entity finds in this dimension, and the
	 * optional sign placed on it. "palette" picks the island's materials.
	 */
	public record Arrival(
		boolean enabled,
		List<ResourceLocation> portalBlocks,
		int topOffset,
		int floorY,
		Optional<Integer> relocateY,
		float groundShare,
		int radius,
		Palette palette,
		List<ResourceLocation> decorations,
		float decorationChance,
		List<String> sign,
		int signDx,
		int signDz
	) {
		/**
		 * Only "portal_blocks" is required. The default floor_y of Integer.MIN_VALUE means no
		 * portal height is ever below the floor line, so relocation stays off until floor_y is
		 * set. Relocation also needs relocate_y, which has no default and decodes to an empty
		 * Optional when it is absent.
		 */
		public static final Codec<Arrival> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.BOOL.optionalFieldOf("enabled", true).forGetter(Arrival::enabled),
			ResourceLocation.CODEC.listOf().fieldOf("portal_blocks").forGetter(Arrival::portalBlocks),
			// the island top relative to the portal block
			Codec.intRange(-8, 8).optionalFieldOf("top_offset", -1).forGetter(Arrival::topOffset),
			// a portal below this height is moved up to relocate_y, if that is set
			Codec.INT.optionalFieldOf("floor_y", Integer.MIN_VALUE).forGetter(Arrival::floorY),
			Codec.INT.optionalFieldOf("relocate_y").forGetter(Arrival::relocateY),
			Codec.floatRange(0f, 1f).optionalFieldOf("ground_share", 0.3f).forGetter(Arrival::groundShare),
			Codec.intRange(2, 24).optionalFieldOf("radius", 8).forGetter(Arrival::radius),
			Palette.CODEC.optionalFieldOf("palette", Palette.STONE).forGetter(Arrival::palette),
			ResourceLocation.CODEC.listOf().optionalFieldOf("decorations", List.of()).forGetter(Arrival::decorations),
			Codec.floatRange(0f, 1f).optionalFieldOf("decoration_chance", 0.25f).forGetter(Arrival::decorationChance),
			Codec.STRING.listOf().optionalFieldOf("sign", List.of()).forGetter(Arrival::sign),
			Codec.intRange(-12, 12).optionalFieldOf("sign_dx", -2).forGetter(Arrival::signDx),
			Codec.intRange(-12, 12).optionalFieldOf("sign_dz", -2).forGetter(Arrival::signDz)
		).apply(instance, Arrival::new));
	}

	/**
	 * One deposit entry: a required block with an optional fluid and ring, a chance in 0 to 1, a
	 * count range, a minimum depth and a pocket size.
	 */
	public record Deposit(
		ResourceLocation block,
		Optional<ResourceLocation> fluid,
		Optional<ResourceLocation> ring,
		float chance,
		int minCount,
		int maxCount,
		int minDepth,
		int pocket
	) {
		/**
		 * Only "block" is required, so an entry holding just a block id decodes with chance 0.35,
		 * counts 1 to 2, min_depth 8 and pocket 4. Each count is checked against 1 to 16
		 * separately.
		 */
		public static final Codec<Deposit> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			ResourceLocation.CODEC.fieldOf("block").forGetter(Deposit::block),
			ResourceLocation.CODEC.optionalFieldOf("fluid").forGetter(Deposit::fluid),
			ResourceLocation.CODEC.optionalFieldOf("ring").forGetter(Deposit::ring),
			Codec.floatRange(0f, 1f).optionalFieldOf("chance", 0.35f).forGetter(Deposit::chance),
			Codec.intRange(1, 16).optionalFieldOf("min_count", 1).forGetter(Deposit::minCount),
			Codec.intRange(1, 16).optionalFieldOf("max_count", 2).forGetter(Deposit::maxCount),
			Codec.intRange(3, 96).optionalFieldOf("min_depth", 8).forGetter(Deposit::minDepth),
			Codec.intRange(0, 32).optionalFieldOf("pocket", 4).forGetter(Deposit::pocket)
		).apply(instance, Deposit::new));
	}

	/**
	 * A missing "dimension" fails the whole decode. Structure islands default to off and island
	 * art to on. When "arrival" is absent it decodes to an empty Optional, and VoidArrival then
	 * queues no arrival checks for that dimension.
	 */
	public static final Codec<DimensionSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
		ResourceLocation.CODEC.fieldOf("dimension").forGetter(DimensionSettings::dimension),
		Codec.BOOL.optionalFieldOf("structure_islands", false).forGetter(DimensionSettings::structureIslands),
		Arrival.CODEC.optionalFieldOf("arrival").forGetter(DimensionSettings::arrival),
		SpacedGridPlacement.SlotRule.CODEC.listOf().optionalFieldOf("clear_slots", List.of()).forGetter(DimensionSettings::clearSlots),
		Codec.BOOL.optionalFieldOf("island_art", true).forGetter(DimensionSettings::islandArt),
		Deposit.CODEC.listOf().optionalFieldOf("deposits", List.of()).forGetter(DimensionSettings::deposits)
	).apply(instance, DimensionSettings::new));
}
