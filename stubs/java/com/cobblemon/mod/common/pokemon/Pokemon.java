// Stand-in for Cobblemon's Pokemon, written from the mod's calls and the mixins' targets. It is
// Java so that the send-out lambda below is a static method reading the shiny field, the shape
// PokemonSendOutMixin redirects.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.aspect.AspectProvider;
import com.cobblemon.mod.common.api.pokemon.feature.SpeciesFeature;
import com.cobblemon.mod.common.api.reactive.SettableObservable;
import com.cobblemon.mod.common.api.storage.party.StoreCoordinates;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.net.messages.client.PokemonUpdatePacket;
import com.cobblemon.mod.common.net.messages.client.pokemon.update.AspectsUpdatePacket;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public class Pokemon {
    private UUID uuid = UUID.randomUUID();
    private Species species;
    private boolean shiny;
    private Gender gender = Gender.MALE;
    private int level = 1;
    private String form = "normal";
    private Set<String> aspects = Set.of();
    private Set<String> forcedAspects = Set.of();
    private List<SpeciesFeature> features = new ArrayList<>();
    private class_2487 persistentData = new class_2487();
    private PokemonEntity entity;
    private final SettableObservable<StoreCoordinates<?>> storeCoordinates = new SettableObservable<>(null);
    /** A copy the client received: its changes are not sent on. */
    private boolean clientCopy;

    public Pokemon(Species species) {
        this.species = species;
    }

    public UUID getUuid() {
        return uuid;
    }

    public Species getSpecies() {
        return species;
    }

    public void setSpecies(Species species) {
        this.species = species;
        updateAspects();
        updateForm();
    }

    public boolean getShiny() {
        return shiny;
    }

    public void setShiny(boolean shiny) {
        this.shiny = shiny;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getForm() {
        return form;
    }

    public Set<String> getAspects() {
        return aspects;
    }

    /** What an aspects update from the server sets on the client's copy. */
    public void setAspects(Set<String> aspects) {
        this.aspects = aspects;
    }

    public Set<String> getForcedAspects() {
        return forcedAspects;
    }

    /** Forcing aspects updates the aspects at once, so what reads them next sees the forced ones. */
    public void setForcedAspects(Set<String> forcedAspects) {
        this.forcedAspects = forcedAspects;
        updateAspects();
    }

    public List<SpeciesFeature> getFeatures() {
        return features;
    }

    public class_2487 getPersistentData() {
        return persistentData;
    }

    public PokemonEntity getEntity() {
        return entity;
    }

    public void setEntity(PokemonEntity entity) {
        this.entity = entity;
    }

    public SettableObservable<StoreCoordinates<?>> getStoreCoordinates() {
        return storeCoordinates;
    }

    /** Forced aspects, feature aspects, every provider's aspects and shiny; then sent on. */
    public void updateAspects() {
        Set<String> updated = new LinkedHashSet<>(forcedAspects);
        for (SpeciesFeature feature : features) {
            updated.addAll(feature.aspects());
        }
        for (AspectProvider provider : AspectProvider.getProviders()) {
            updated.addAll(provider.provide(this));
        }
        if (getShiny()) {
            updated.add("shiny");
        }
        aspects = updated;
        onChange(new AspectsUpdatePacket(() -> this, aspects));
    }

    /** The form is the first of the species' forms named among the aspects. */
    public void updateForm() {
        form = species.getForms().stream().filter(aspects::contains).findFirst().orElse("normal");
    }

    protected void onChange(PokemonUpdatePacket<?> packet) {
        if (!clientCopy && packet != null) {
            packet.sendToClient();
        }
    }

    /** Sends the Pokémon out beside its trainer; a shiny one shows the shiny ring. */
    public PokemonEntity sendOutWithAnimation(class_3222 source, class_3218 level) {
        PokemonEntity sent = new PokemonEntity(level, this, source);
        sent.method_5808(source.method_23317() + 1, source.method_23318(), source.method_23321(), source.method_36454(), 0F);
        level.method_8649(sent);
        if (sendOutWithAnimation$lambda$1$0$3(this)) {
            CobblemonClient.INSTANCE.playShinyEffect(sent, "cobblemon:shiny_ring");
        }
        return sent;
    }

    private static boolean sendOutWithAnimation$lambda$1$0$3(Pokemon pokemon) {
        return pokemon.shiny;
    }

    /** The copy a client holds after a sync. */
    public Pokemon clientCopy() {
        Pokemon copy = new Pokemon(species);
        copy.uuid = uuid;
        copy.shiny = shiny;
        copy.gender = gender;
        copy.level = level;
        copy.form = form;
        copy.aspects = aspects;
        copy.forcedAspects = forcedAspects;
        copy.features = new ArrayList<>(features);
        copy.persistentData = persistentData.method_10553();
        copy.clientCopy = true;
        return copy;
    }
}
