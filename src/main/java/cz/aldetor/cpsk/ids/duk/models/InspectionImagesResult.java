/*
 * Carries an inspection result as public fields: a caption, a description, a full image and a
 * thumbnail bitmap, and a validity flag, which save writes in that order.
 */
package cz.aldetor.cpsk.ids.duk.models;

import android.graphics.Bitmap;

import app.container.ApiCreator;
import app.container.ApiDataOutput;

import cz.aldetor.cpsk.esws.TicketErrorTypeFactory;
import cz.aldetor.cpsk.lib.base.ApiBase;

public class InspectionImagesResult extends ApiBase.ApiParcelable {
  public static final ApiCreator CREATOR = new TicketErrorTypeFactory(0x17);
  public String caption;
  public String description;
  public Bitmap image;
  public Bitmap thumbnail;
  public boolean valid;

  @Override
  public final int describeContents() {
    return 0;
  }

  /**
   * Any reader of this stream must consume caption, description, image, thumbnail and valid in
   * this order.
   */
  @Override
  public final void save(ApiDataOutput output, int flags) {
    output.write(this.caption);
    output.write(this.description);
    output.write(this.image, flags);
    output.write(this.thumbnail, flags);
    output.write(this.valid);
  }
}
