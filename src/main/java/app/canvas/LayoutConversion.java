package app.canvas;

import a.a.b.RailCatalogue;
import a.a.b.TrackDefinition;
import a.a.l.ProjectFlexTrack;
import a.a.l.ProjectTrackPlacement;

/**
 * Converts between the project's stored tracks and the canvas's tracks. A placement's turntable
 * connector ids and shed ids are the placed track's connector overrides and disabled connectors.
 */
final class LayoutConversion {

    private LayoutConversion() {
    }

    /** The placed track, or null when the catalogue has no track with the placement's id. */
    static PlacedTrack toPlacedTrack(ProjectTrackPlacement p, RailCatalogue catalogue) {
        TrackDefinition def = catalogue == null ? null : catalogue.findTrackById(p.getTrackId());
        if (def == null) {
            return null;
        }
        return new PlacedTrack(p.getGuid(), def, p.getX(), p.getY(), p.getRotationDegrees(),
                p.getHeightAMm(), p.getHeightBMm(),
                p.hasExplicitTurntableConnections() ? p.getTurntableConnectorIds() : null,
                p.getTurntableShedConnectorIds());
    }

    static ProjectTrackPlacement toPlacement(PlacedTrack t) {
        return new ProjectTrackPlacement(t.getGuid(), t.getDefinition().getId(), t.getX(), t.getY(),
                t.getRotationDegrees(), t.getHeightAMm(), t.getHeightBMm(),
                t.hasConnectorOverrides() ? t.getConnectorOverrides() : null,
                t.getDisabledConnectors());
    }

    static FlexTrack toFlexTrack(ProjectFlexTrack f) {
        return new FlexTrack(f.getGuid(), f.getStartX(), f.getStartY(), f.getStartAngleDeg(),
                f.getEndX(), f.getEndY(), f.getEndAngleDeg(), f.getHandleFactor(),
                f.getStartHeightMm(), f.getEndHeightMm());
    }

    static ProjectFlexTrack toProjectFlexTrack(FlexTrack t) {
        return new ProjectFlexTrack(t.getGuid(), t.getStartX(), t.getStartY(), t.getStartAngleDeg(),
                t.getEndX(), t.getEndY(), t.getEndAngleDeg(), t.getHandleFactor(),
                t.getStartHeightMm(), t.getEndHeightMm());
    }
}
