// Stand-in for the Paper server API, not the real one.
package org.bukkit.inventory;

import java.util.function.Supplier;
import org.bukkit.inventory.view.builder.MerchantInventoryViewBuilder;
import standin.StandinMerchantViewBuilder;

/** B is the kind of builder that builder() hands out (a new one each call). */
public final class MenuType<B> {
    public static final MenuType<MerchantInventoryViewBuilder<InventoryView>> MERCHANT =
            new MenuType<>(StandinMerchantViewBuilder::new);

    private final Supplier<B> builders;

    private MenuType(Supplier<B> builders) {
        this.builders = builders;
    }

    public B builder() {
        return builders.get();
    }
}
