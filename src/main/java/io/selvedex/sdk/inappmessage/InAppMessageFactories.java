/*
 * Builds the full-screen, modal and sticky-banner message factories together. All three share the
 * one DAO passed in, and each is created once and exposed as a final field.
 */
package io.selvedex.sdk.inappmessage;

/**
 * One factory per message type, over one DAO.
 */
public final class InAppMessageFactories {
    public final InAppMessageFactory fullScreenFactory;
    public final InAppMessageFactory modalFactory;
    public final InAppMessageFactory stickyBannerFactory;

    public InAppMessageFactories(InAppMessageDao dao) {
        fullScreenFactory = new FullScreenMessageFactory(dao);
        modalFactory = new InAppModalBuilder(dao);
        stickyBannerFactory = new StickyBannerMessageViewFactory(dao);
    }
}
