/*
 * Builds a dimmed overlay bitmap the size of the map view, with a mask image stamped at the screen
 * position of each eligible user who fits on screen. createBackground projects each user's
 * location to pixels, skips users outside the allowed screen area, and draws the mask onto a black
 * layer with alpha 64. It then passes that layer to invert, which flips the alpha of every pixel.
 * Where the mask is opaque the result turns transparent, and every untouched pixel ends with alpha
 * 191. The bitmap and the users actually drawn are returned together in a BackgroundResponse.
 */
package com.valvobex.features.radar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.valvobex.api.ValvobexUser;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Draw the user avatars in the map to create the radar
 *
 */
public class ValvobexRadarOverlay {
    /**
     * Draws all the avatars inside the map.
     * 
     * @param context Application context
     * @return the inverted mask and the users drawn on it, or null if none was drawn
     */
    public static BackgroundResponse createBackground(Context context, SupportMapFragment mapFragment, Set<ValvobexUser> users) {
    	Bitmap mask = BitmapFactory.decodeResource(context.getResources(), ValvobexResources.getResourceId("drawable/valvobex_radar_mask"));
    	
    	// Without an attached view there is no size to draw into, so no overlay is produced.
    	if (mapFragment == null || mapFragment.getView() == null) {
    		return null;
    	}
    	
    	int width = mapFragment.getView().getMeasuredWidth();
    	int height = mapFragment.getView().getMeasuredHeight();
		
    	Canvas avatarCanvas = new Canvas();
        Bitmap avatarMask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        avatarCanvas.setBitmap(avatarMask);
    	// Fills the whole layer with black at alpha 64; after invert, any pixel not covered by a
    	// mask ends at 255 - 64 = 191.
    	avatarCanvas.drawARGB(64, 0, 0, 0);
    	// Avatars must fit between 80dp from the top and 55dp above the bottom; anything crossing
    	// either line is skipped.
    	int valvobexTopMargin = ValvobexUtils.dpToPx(80, context);
    	int valvobexAvatarSize = ValvobexUtils.dpToPx(55, context);
    	int valvobexBottomMargin = height - ValvobexUtils.dpToPx(55, context);
    	BackgroundResponse response = new BackgroundResponse();
    	for (ValvobexUser user : users) {
    		// Anonymous users, the current user and favorites are never stamped and never appear
    		// in the response.
    		if (user.isAnonymous() || user.isMe() || user.isFavorite) {
    			continue;
    		}
    		LatLng latLng = new LatLng(user.location.latitude, user.location.longitude);
    		// The projected point is treated as the bottom centre of the avatar box.
    		Point avatarPoint = mapFragment.getMap().getProjection().toScreenLocation(latLng);
    		// The box is one avatar size wide, centred on x, and one avatar size tall above the
    		// point; with a 110px avatar at (300, 500) that gives left 245, right 355, top 390,
    		// bottom 500.
    		int avatarLeft = avatarPoint.x - valvobexAvatarSize / 2;
    		int avatarRight = avatarPoint.x + valvobexAvatarSize / 2;
    		int avatarTop = avatarPoint.y - valvobexAvatarSize;
    		int avatarBottom = avatarPoint.y;
    		if (avatarTop < valvobexTopMargin || avatarBottom > valvobexBottomMargin) {
    			continue;
    		}
    		if (avatarLeft < 0 || avatarRight > width) {
    			continue;
    		}
    		// The mask is centred on the middle of the avatar box, half an avatar above the
    		// projected point.
    		avatarCanvas.drawBitmap(mask, avatarPoint.x - mask.getWidth() / 2, avatarPoint.y - mask.getHeight() / 2 - valvobexAvatarSize / 2, null);
    		response.users.add(user);
    	}
    	// Returns null rather than a bitmap with no stamped users.
    	if (response.users.size() == 0) {
    		return null;
    	}
    	response.bitmap = invert(avatarMask); // We invert the bitmap
		return response;
    }
    
    /**
     * Inverts the alpha channel, keeping the color channels as they are
     */
    public static Bitmap invert(Bitmap src) {
        // Works on a mutable ARGB_8888 copy, so the source bitmap's pixels are not changed.
        Bitmap dest = src.copy(Bitmap.Config.ARGB_8888, true);
        int A, R, G, B;
        int width = dest.getWidth();
        int height = dest.getHeight();
        int pixels[] = new int[width * height];
        dest.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            // Only alpha is flipped: a fully opaque mask pixel (255) becomes 0, and the
            // background's 64 becomes 191.
            A = 255 - ((pixels[i] >> 24) & 0xff);
            R = (pixels[i] >> 16) & 0xff;
            G = (pixels[i] >> 8) & 0xff;
            B = pixels[i] & 0xff;

            pixels[i] = (A << 24) | (R << 16) | (G << 8) | B;
        }
        dest.setPixels(pixels, 0, width, 0, 0, width, height);
        return dest;
    }
    
    /**
     * Result holder; users lists, in loop order, the users whose mask was stamped, and starts
     * empty.
     */
    public static class BackgroundResponse {
    	public Bitmap bitmap;	
    	public List<ValvobexUser> users = new ArrayList<ValvobexUser>();
    }

}
