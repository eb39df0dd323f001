package com.alvolor.wastickerapps_create_personal_sticker_for_whats_app_maker.overseas;

import com.alvolor.boilerplate.base.FbbApplication;
import com.alvolor.boilerplate.utils.FbbFileSystem;
import com.alvolor.image_editor.controllers.ExportedEditorImagesManager;
import com.alvolor.image_editor.models.ExportedEditorImage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A sticker pack as the content provider serves it. Its identifier is the numeric pack id (a
 * multiple of 1000), which is also the name of its folder and the first id of its stickers.
 */
public class StickerPack {
    final String identifier;
    String name;
    String publisher;
    List<Sticker> stickers = new ArrayList<>();
    boolean isWhitelisted;

    StickerPack(String identifier, String name, String publisher) {
        this.identifier = identifier;
        this.name = name;
        this.publisher = publisher;
    }

    public int getId() {
        // A non-numeric identifier makes this throw NumberFormatException.
        return Integer.parseInt(identifier);
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public List<Sticker> getStickers() {
        return stickers;
    }

    /**
     * Package-private: only the loader fills the stickers, from the provider's cursor.
     */
    void setStickers(List<Sticker> stickers) {
        this.stickers = stickers;
    }

    /**
     * One above the highest sticker id of this pack in the database (which also holds stickers
     * whose webp is not made yet), or the pack id + 1 for an empty pack.
     */
    public long getNextStickerIdToInsert() {
        ArrayList<ExportedEditorImage> exportedEditorImages = ExportedEditorImagesManager.getInstance(FbbApplication.getSharedApplicationContext()).getAllExportedEditorImageOfStickerPack(getId());
        // Pack 2000 with no stickers gives 2001. With stickers 2001 and 2003 it gives 2004, so
        // gaps are not reused.
        long nextId = getId() + 1;
        for (ExportedEditorImage exportedEditorImage : exportedEditorImages) {
            // Ids come from the database rather than from stickers, so ids of stickers not yet
            // exported are not handed out twice.
            nextId = Math.max(nextId, exportedEditorImage.getId() + 1);
        }
        return nextId;
    }

    /**
     * packs/<id>, the same folder as Sticker.getParentFolder() of its stickers.
     */
    public File getStickerPackFolder() {
        return new File(FbbFileSystem.getStickerPacksDirectory(), identifier);
    }

    /**
     * True when WhatsApp has the pack already.
     */
    public boolean getIsWhitelisted() {
        return isWhitelisted;
    }

    public void setIsWhitelisted(boolean isWhitelisted) {
        this.isWhitelisted = isWhitelisted;
    }

    public String toFriendlyString() {
        return "StickerPack{" + identifier + ", " + name + ", " + publisher + ", stickers=" + stickers.size() + ", isWhitelisted=" + isWhitelisted + "}";
    }
}
