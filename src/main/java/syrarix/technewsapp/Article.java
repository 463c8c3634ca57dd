/*
 * Holds one news item, or one news source profile, as a mutable bean. Gson fills it from JSON
 * through the @SerializedName keys on the exposed fields, and it moves between Android components
 * as a Parcelable. The ten-argument constructor fills the source-profile fields plus sourceId,
 * type and position, while the smaller constructors set only id and language. writeToParcel and
 * the Parcel constructor must stay in lockstep, and CREATOR hands the Parcel constructor to the
 * framework. compareTo orders items by the parsed string.
 */
package syrarix.technewsapp;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Article implements Parcelable, Comparable<Article> {
    /**
     * Slot index supplied by the ten-argument constructor or setPosition; it has no JSON key and
     * is not part of the Parcel form.
     */
    private int position;


    /**
     * Builds a source profile: id_source is stored in sourceId, not id, so getId() stays null for
     * objects made here, and the counts arrive as strings and are kept without parsing.
     */
    public Article(String id_source, String nomSource, String iconSource, String descriptionSrc,
                   String nbArticle, String nbAbonne, String nbLike, String typeSource, String type, int pos) {
        this.nomSource = nomSource;
        this.iconSource = iconSource;
        this.descriptionSrc = descriptionSrc;
        this.nbArticle = nbArticle;
        this.nbAbonne = nbAbonne;
        this.nbLike = nbLike;
        this.typeSource = typeSource;
        this.sourceId = id_source;
        this.type = type;
        this.position = pos;
    }
    public String getNomSource() {
        return nomSource;
    }

    public void setNomSource(String nomSource) {
        this.nomSource = nomSource;
    }
   public String getIconSource() {
        return iconSource;
    }

    public void setIconSource(String iconSource) {
        this.iconSource = iconSource;
    }

    public String getDescriptionSrc() {
        return descriptionSrc;
    }

    public void setDescriptionSrc(String descriptionSrc) {
        this.descriptionSrc = descriptionSrc;
    }

    public String getNbArticle() {
        return nbArticle;
    }

    public void setNbArticle(String nbArticle) {
        this.nbArticle = nbArticle;
    }

    public String getNbAbonne() {
        return nbAbonne;
    }

    public void setNbAbonne(String nbAbonne) {
        this.nbAbonne = nbAbonne;
    }

    public String getNbLike() {
        return nbLike;
    }

    public void setNbLike(String nbLike) {
        this.nbLike = nbLike;
    }

    public String getTypeSource() {
        return typeSource;
    }

    public void setTypeSource(String typeSource) {
        this.typeSource = typeSource;
    }
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Source-profile fields, set through the ten-argument constructor or setters; they carry no
     * Gson annotations and are not written to the Parcel.
     */
    private String nomSource;
    private String iconSource;
    private String descriptionSrc;
    private String nbArticle;
    private String nbAbonne;
    private String nbLike;
    private String typeSource;
    /**
     * No-argument constructor for Gson and for callers that fill the object through setters; every
     * field starts null or 0.
     */
    public Article(){}
    /**
     * Sets only id, or id and language in the overload below; every other field stays null or 0.
     */
    public Article(String id){
        this.id = id;
    }
    public Article(String id,String language){
        this.id = id;
        this.language = language;
    }
   /**
    * Rebuilds an item from a Parcel, which has no keys, so each read must match writeToParcel in
    * position and type; moving one readString past a readInt would shift every later value. Fields
    * not read here keep their Java defaults.
    */
   protected Article(Parcel in) {
        id = in.readString();
        type = in.readString();
        title = in.readString();
        parsed = in.readString();
        cover = in.readString();
        idCat = in.readString();
        sourceId = in.readString();
        sourceName=in.readString();
        link = in.readString();
        fulldescription = in.readString();
        countLike = in.readInt();
        liked = in.readString();
       icone=in.readString();
       viewType=in.readInt();
       duration=in.readInt();
       content = in.readString();
       description = in.readString();
       siteUrl = in.readString();
       imgSrc = in.readString();
    }



    /**
     * JSON-mapped fields; the Gson keys differ from the Java names for id_cat, source_id,
     * source_name, count_like, site_url and img_src, so renaming a field is safe but changing a
     * key breaks parsing.
     */
    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("parsed")
    private String parsed;

    @Expose
    @SerializedName("cover")
    private String cover;

    @Expose
    @SerializedName("id_cat")
    private String idCat;

    @Expose
    @SerializedName("source_id")
    private String sourceId;

    @Expose
    @SerializedName("source_name")
    private String sourceName;


    @Expose
    @SerializedName("link")
    private String link;

    @Expose
    @SerializedName("fulldescription")
    private String fulldescription;

    /**
     * Numeric in both JSON and the Parcel, where it is written with writeInt between
     * fulldescription and liked.
     */
    @Expose
    @SerializedName("count_like")
    private int countLike;

    @Expose
    @SerializedName("liked")
    private String liked;

    @Expose
    @SerializedName("icone")
    private String icone;
    /**
     * Unannotated fields; of these only viewType, duration, content and description go through the
     * Parcel, while language, description_remove, default_view, smart and comments do not.
     */
    private String language;
    private int viewType;
    private int duration;
    private String content;
    private String description_remove;
    private String default_view;
    private String smart;
    private String description;
    @Expose
    @SerializedName("site_url")
    private String siteUrl;
    @Expose
    @SerializedName("img_src")
    private String imgSrc;
    private int comments;
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getParsed() {
        return parsed;
    }

    public void setParsed(String parsed) {
        this.parsed = parsed;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getIdCat() {
        return idCat;
    }

    public void setIdCat(String idCat) {
        this.idCat = idCat;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }


    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getFulldescription() {
        return fulldescription;
    }

    public void setFulldescription(String fulldescription) {
        this.fulldescription = fulldescription;
    }

    public int getCountLike() {
        return countLike;
    }

    public void setCountLike(int countLike) {
        this.countLike = countLike;
    }

    public String getLiked() {
        return liked;
    }
    public void setLiked(String liked) {
        this.liked = liked;
    }
   public String getIcone() {
        return icone;
    }

    public void setIcone(String icone) {
        this.icone = icone;
    }
    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
   public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }
   public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

   public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

   public String getDescription_remove() {
        return description_remove;
    }

    public void setDescription_remove(String description_remove) {
        this.description_remove = description_remove;
    }

   public String getDefault_view() {
        return default_view;
    }

    public void setDefault_view(String default_view) {
        this.default_view = default_view;
    }

   public String getSmart() {
        return smart;
    }

    public void setSmart(String smart) {
        this.smart = smart;
    }

   public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImgSrc() {
        return imgSrc;
    }

    public void setImgSrc(String imgSrc) {
        this.imgSrc = imgSrc;
    }

    public int getComments() {
        return comments;
    }

    public void setComments(int comments) {
        this.comments = comments;
    }
    /**
     * Creates Article instances from a Parcel
     */
    public static final Creator<Article> CREATOR = new Creator<Article>() {
        @Override
        public Article createFromParcel(Parcel in) {
            return new Article(in);
        }

        @Override
        public Article[] newArray(int size) {
            // Returns an array of nulls of the requested size, as the Parcelable contract expects
            // for typed-array unparcelling.
            return new Article[size];
        }
    };

    /**
     * Describe the kinds of special objects contained in this Parcelable's
     * marshaled representation
     */
    @Override
    public int describeContents() {
        // Zero because no field holds a file descriptor.
        return 0;
    }

    /**
     * Flatten this object in to a Parcel, in the order the Parcel constructor reads it.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // This order defines the layout: 19 values, with ints at the 11th, 14th and 15th slots
        // (countLike, viewType, duration). A new field must be written and read at the same slot
        // in both methods.
        parcel.writeString(id);
        parcel.writeString(type);
        parcel.writeString(title);
        parcel.writeString(parsed);
        parcel.writeString(cover);
        parcel.writeString(idCat);
        parcel.writeString(sourceId);
        parcel.writeString(sourceName);
        parcel.writeString(link);
        parcel.writeString(fulldescription);
        parcel.writeInt(countLike);
        parcel.writeString(liked);
        parcel.writeString(icone);
        parcel.writeInt(viewType);
        parcel.writeInt(duration);
        parcel.writeString(content);
        parcel.writeString(description);
        parcel.writeString(siteUrl);
        parcel.writeString(imgSrc);
    }

    /**
     * Sort by parsed
     *
     * @param o the object to be compared.
     */
    @Override
    public int compareTo(Article o) {
        // Uses String.compareTo, which is lexicographic, so "10" sorts before "9" because '1' is
        // less than '9'; chronological order holds only if parsed strings share a sortable format.
        if (this.getParsed() != null && o.getParsed() != null) {

            return this.getParsed().compareTo(o.getParsed());
        }
        // If either parsed value is null the pair counts as equal; a stable sort such as
        // Collections.sort then leaves such items in their input order relative to each other.
        return 0;
    }
}
