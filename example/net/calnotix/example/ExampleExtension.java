package net.calnotix.example;

import net.calnotix.api.extension.ExtensionContext;
import net.calnotix.api.extension.VulkanExtension;

/**
 * An extension mod as another mod writes it: declared in its mods.toml, it logs what the services
 * of its context answer.
 */
public class ExampleExtension implements VulkanExtension {
    @Override
    public void onInitialize(ExtensionContext context) {
        context.logger().info("initialized as {} {}", context.metadata().id(), context.metadata().version());
        context.events().client().onReady(event -> context.logger().info("ClientReady, API {}", event.apiVersion()));
        context.events().resourceReload().register(event -> context.logger().info("resource reload {}", event));
    }

    @Override
    public void onShutdown() {
    }
}
